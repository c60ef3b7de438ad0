/*
 * Builds TSPL label commands as GBK byte arrays that callers send in sequence: begin opens a label
 * and clears its buffer, the text, code, barcode and image methods each add one element, and end
 * prints it. Every command passes through line, which adds CR LF, so the printer gets one command
 * per line. Images reuse the raster packing and bitmap drawing from EscPosCommands and invert the
 * bits for TSPL. toHexString turns any of these arrays into spaced hex text for logs and
 * comparisons.
 */
package com.dp.dp_serialportlist.port;

import android.graphics.Bitmap;
import android.view.View;

import com.dp.printer.command.EscPosCommands;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 标签指令(TSPL)，每行以 CR LF 结束，文字为GBK编码
 */
public final class LabelCommands
{
    private static final Charset GBK = Charset.forName("GBK");
    /** 条码类型编号对应的TSPL条码名称，12为Code 128 */
    private static final String[] BARCODE_TYPES = {"UPCA", "UPCE", "EAN13", "EAN8", "39", "25", "CODA", "93",
            "EAN128", "128M", "39C", "25C", "128"};
    /** 二维码纠错等级 0..3 */
    private static final String QR_LEVELS = "LMQH";

    private LabelCommands()
    {
    }

    /**
     * 标签开始：参考点，标签尺寸(毫米)，打印方向，清除缓存
     */
    public static byte[] begin(int x, int y, int width, int height, int direction)
    {
        // All four commands come from one line() call, so the joined text gets a single CR LF,
        // after CLS; begin(0, 0, 40, 30, 0) gives the REFERENCE, SIZE, DIRECTION and CLS lines in
        // that order.
        return line("REFERENCE " + x + "," + y + "\r\nSIZE " + width + " mm," + height + " mm\r\nDIRECTION "
                + direction + "\r\nCLS");
    }

    /**
     * 文字
     */
    public static byte[] text(int x, int y, int font, int rotation, String text)
    {
        return text(x, y, font, rotation, 1, 1, text);
    }

    /**
     * 放大的文字
     */
    public static byte[] scaledText(int x, int y, int font, int xMul, int yMul, String text)
    {
        return text(x, y, font, 0, xMul, yMul, text);
    }

    private static byte[] text(int x, int y, int font, int rotation, int xMul, int yMul, String text)
    {
        // The font goes in quotes while rotation and multipliers are bare numbers: (10, 40, 2, 0,
        // 2, 3, "大") gives TEXT 10,40,"2",0,2,3,"大".
        return line("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMul + "," + yMul + ",\"" + text + "\"");
    }

    /**
     * 二维码
     *
     * @param ecc 纠错等级 0=L 1=M 2=Q 3=H，其他为L
     */
    public static byte[] qrCode(int x, int y, int cellWidth, int rotation, int ecc, String text)
    {
        // Any ecc outside 0..3 falls back to L: 3 gives H, 1 gives M, and -1 or 4 give L.
        char level = ecc >= 0 && ecc < QR_LEVELS.length() ? QR_LEVELS.charAt(ecc) : 'L';
        return line("QRCODE " + x + "," + y + "," + level + "," + cellWidth + ",A," + rotation + ",\"" + text + "\"");
    }

    /**
     * 一维条码
     *
     * @param type 条码类型编号，见 BARCODE_TYPES，其他为Code 128
     */
    public static byte[] barcode(int x, int y, int type, int narrow, int height, int readable, String text)
    {
        // Index 12 and any index outside 0..12, such as 99 or -1, both give "128". The field after
        // readable is always 0, and narrow fills both of the next two fields.
        String name = type >= 0 && type < BARCODE_TYPES.length ? BARCODE_TYPES[type] : "128";
        return line("BARCODE " + x + "," + y + ",\"" + name + "\"," + height + "," + readable + ",0," + narrow + ","
                + narrow + ",\"" + text + "\"");
    }

    /**
     * 图片(BITMAP)，比阈值暗的像素打印
     */
    public static byte[] image(int x, int y, int threshold, Bitmap bitmap)
    {
        // Matches the row width raster uses, so the header agrees with the data: a 10-pixel-wide
        // bitmap gives 2 bytes per row.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        byte[] data = EscPosCommands.raster(bitmap, threshold);
        // TSPL 中0为打印
        for (int i = 0; i < data.length; i++)
        {
            // The padding bits at the end of each row, which raster leaves 0, also become 1 and so
            // stay blank. A single black pixel packs to 0x80 and is sent as 0x7F.
            data[i] = (byte) ~data[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header has no line end: the raw rows follow straight after the last comma, and only
        // the CR LF from line("") closes the command.
        out.writeBytes(("BITMAP " + x + "," + y + "," + widthBytes + "," + bitmap.getHeight() + ",0,").getBytes(GBK));
        out.writeBytes(data);
        out.writeBytes(line(""));
        return out.toByteArray();
    }

    /**
     * View 图像
     */
    public static byte[] viewImage(int x, int y, int threshold, View view)
    {
        return image(x, y, threshold, EscPosCommands.viewBitmap(view));
    }

    /**
     * 文字图像
     */
    public static byte[] textImage(int x, int y, int size, int lineHeight, String text)
    {
        // With the threshold fixed at 128, anti-aliased glyph edges print only where their
        // composited gray is below 128.
        return image(x, y, 128, EscPosCommands.textBitmap(text, size, lineHeight));
    }

    /**
     * 标签结束，打印一份
     */
    public static byte[] end()
    {
        return line("PRINT 1");
    }

    /**
     * 转为十六进制文本，如 "1B 40 0A"
     */
    public static String toHexString(byte[] data)
    {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int offset, int length)
    {
        StringBuilder hex = new StringBuilder();
        // Covers bytes offset through offset+length-1. A byte such as (byte) 0xFF prints as FF,
        // not as a negative value, and an empty range gives an empty string.
        for (int i = offset; i < offset + length; i++)
        {
            // The space goes before every byte except the first, so the text never ends with a
            // space.
            if (hex.length() > 0)
            {
                hex.append(' ');
            }
            hex.append(String.format("%02X", data[i]));
        }
        return hex.toString();
    }

    private static byte[] line(String command)
    {
        // Adds CR LF and encodes with GBK, which every command here uses, so each Chinese
        // character becomes two bytes.
        return (command + "\r\n").getBytes(GBK);
    }
}
