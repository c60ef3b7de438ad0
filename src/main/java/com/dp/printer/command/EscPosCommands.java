/*
 * Builds ESC/POS receipt commands as byte arrays: each public method puts alignment or size
 * settings first, then the payload, and join concatenates the parts in order. Every kind of image
 * ends in raster, which packs one bit per pixel: plain and scaled bitmaps, rendered Views and text
 * drawn by textBitmap. LabelCommands reuses raster, viewBitmap and textBitmap. Column rows are
 * padded or cut by GBK byte count, so a Chinese character fills two columns. Alignment bytes come
 * from Serialport_Factory.Align.
 */
package com.dp.printer.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dp.dp_serialportlist.Serialport_Factory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 小票指令(ESC/POS)，文字为GBK编码；对齐方式 2 居中 3 右对齐 其他 左对齐
 */
public final class EscPosCommands
{
    private static final Charset GBK = Charset.forName("GBK");

    private EscPosCommands()
    {
    }

    /**
     * 空白行
     */
    public static byte[] blankLine()
    {
        return new byte[]{0x0A};
    }

    /**
     * 文字：对齐，字号(GS !)，字体(ESC M)，内容，换行
     */
    public static byte[] text(String str, int align, int size, int font)
    {
        // text("AB", 3, 1, 1) gives the alignment bytes, then 1D 21 11 for size 1, 1B 4D 01, 41 42
        // and the final 0A.
        return join(align(align), size(size), new byte[]{0x1B, 0x4D, (byte) font}, str.getBytes(GBK), blankLine());
    }

    /**
     * 条形码：高度(GS h)，宽度(GS w)，可读字符位置(GS H)，条码(GS k)
     *
     * @param type GS k 的条码类型，0..6 以NUL结束，65 起带长度；73(CODE128)未指定字符集时用B
     */
    public static byte[] barcode(String str, int type, int width, int height, int hriPosition, int align)
    {
        // Only type 73 gets the prefix, and only when the text doesn't already start with "{":
        // "123" becomes "{B123", five bytes.
        if (type == 73 && !str.startsWith("{"))
        {
            str = "{B" + str;
        }
        byte[] data = str.getBytes(GBK);
        byte[] settings = {0x1D, 0x68, (byte) height, 0x1D, 0x77, (byte) width, 0x1D, 0x48, (byte) hriPosition};
        // Types below 65 end the data with a 0 byte. From 65 on, one length byte comes before the
        // data instead, holding only the low 8 bits of data.length.
        if (type < 65)
        {
            return join(align(align), settings, new byte[]{0x1D, 0x6B, (byte) type}, data, new byte[]{0});
        }
        return join(align(align), settings, new byte[]{0x1D, 0x6B, (byte) type, (byte) data.length}, data);
    }

    /**
     * 二维码(GS ( k)：模块大小，存储数据，打印
     */
    public static byte[] qrCode(String str, int moduleSize, int align)
    {
        byte[] data = str.getBytes(GBK);
        // The store length counts the three bytes 31 50 30 plus the data, low byte first: "hi"
        // gives 5, sent as 05 00.
        int length = data.length + 3;
        return join(align(align), new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize},
                new byte[]{0x1D, 0x28, 0x6B, (byte) length, (byte) (length >> 8), 0x31, 0x50, 0x30}, data,
                new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * 图片(GS v 0 光栅)，暗的像素打印，透明的不打印
     *
     * @param mode 0 正常 1 倍宽 2 倍高 3 倍宽倍高
     */
    public static byte[] image(Bitmap bitmap, int align, int mode)
    {
        // Width is rounded up to whole bytes, and width and height are each written low byte
        // first: a 10 by 2 bitmap gives 02 00 02 00.
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        // The threshold here is fixed at 128.
        return join(align(align), new byte[]{0x1D, 0x76, 0x30, (byte) mode, (byte) widthBytes, (byte) (widthBytes >> 8),
                (byte) height, (byte) (height >> 8)}, raster(bitmap, 128));
    }

    /**
     * 缩放到指定宽高后打印图片
     */
    public static byte[] imageScaled(Bitmap bitmap, int width, int height, int align)
    {
        // Always uses mode 0 after a filtered scale to exactly width by height.
        return image(Bitmap.createScaledBitmap(bitmap, width, height, true), align, 0);
    }

    /**
     * 按宽度等比缩放后打印图片
     */
    public static byte[] picture(Bitmap bitmap, int align, int mode, int width)
    {
        // Integer division keeps the aspect ratio: a 10 by 2 bitmap at width 20 gets height 4, and
        // at width 16 gets 3 (3.2 rounded down).
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        return image(Bitmap.createScaledBitmap(bitmap, width, height, true), align, mode);
    }

    /**
     * 打印View图像
     */
    public static byte[] viewImage(View view, int align, int mode)
    {
        return image(viewBitmap(view), align, mode);
    }

    /**
     * 把文字画成图片打印
     */
    public static byte[] textImage(String str, int align, int size, int lineHeight)
    {
        return image(textBitmap(str, size, lineHeight), align, 0);
    }

    /**
     * 一行分列内容，每列补空格或截断到列宽，中文占两列
     */
    public static byte[] columnContent(String s1, int w1, String s2, int w2, String s3, int w3, String s4, int w4)
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        column(line, s1, w1);
        column(line, s2, w2);
        column(line, s3, w3);
        column(line, s4, w4);
        // The line feed ends the row after all four columns; a column of width 0 adds nothing.
        line.write(0x0A);
        return line.toByteArray();
    }

    /**
     * 按对齐方式打印一行分列内容
     */
    public static byte[] columnContent(String s1, int w1, String s2, int w2, String s3, int w3, String s4, int w4,
                                       int align)
    {
        // Alignment goes once before the whole row, not per column.
        return join(align(align), columnContent(s1, w1, s2, w2, s3, w3, s4, w4));
    }

    /**
     * 按字号打印一行分列内容
     */
    public static byte[] columnContentSized(String s1, int w1, String s2, int w2, String s3, int w3, String s4, int w4,
                                            int fontSize)
    {
        return join(size(fontSize), columnContent(s1, w1, s2, w2, s3, w3, s4, w4));
    }

    /**
     * 光栅数据：每行 (宽+7)/8 字节，1为打印；按白底合成后灰度低于阈值的像素打印
     */
    public static byte[] raster(Bitmap bitmap, int threshold)
    {
        int width = bitmap.getWidth();
        int widthBytes = (width + 7) / 8;
        // The new array is all zeros, so pixels that don't print and the padding bits at the end
        // of each row stay 0.
        byte[] data = new byte[widthBytes * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++)
        {
            for (int x = 0; x < width; x++)
            {
                int color = bitmap.getPixel(x, y);
                // Integer luminance with weights 299, 587 and 114 per thousand; rgb(64, 64, 64)
                // gives 64.
                int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                // Composites onto white: an opaque pixel keeps its gray, a fully transparent one
                // becomes 255 and never prints. Black at alpha 0 stays blank, 192 gray is not
                // below 128, and 64 gray prints.
                if (255 - Color.alpha(color) * (255 - gray) / 255 < threshold)
                {
                    // The high bit is the leftmost pixel: x = 9 in a 2-byte row sets byte 1 to
                    // 0x40.
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * 把View画成图片；还没有尺寸的View先测量和布局
     */
    public static Bitmap viewBitmap(View view)
    {
        // Only a View with no size yet is measured; one already laid out keeps its size.
        if (view.getWidth() == 0 || view.getHeight() == 0)
        {
            // UNSPECIFIED lets the View take its natural size; it's then laid out at the origin so
            // draw has bounds.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 把文字按字号和行高画成图片，每个换行符开始新的一行
     */
    public static Bitmap textBitmap(String str, int size, int lineHeight)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        // split drops trailing empty strings, so "a\n" is one line, while "大字\n第二行" is two lines
        // and a bitmap 2 * lineHeight tall.
        String[] lines = str.split("\n");
        // Starting at 1 keeps the bitmap at least one pixel wide, even when every line measures 0.
        float width = 1;
        for (String line : lines)
        {
            width = Math.max(width, paint.measureText(line));
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), lines.length * lineHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++)
        {
            // ascent is negative, so subtracting it pushes each baseline down until the line's top
            // sits at i * lineHeight.
            canvas.drawText(lines[i], 0, i * lineHeight - paint.ascent(), paint);
        }
        return bitmap;
    }

    private static void column(ByteArrayOutputStream line, String str, int width)
    {
        int used = 0;
        for (int i = 0; i < str.length(); i++)
        {
            // Encodes one char at a time to learn its GBK byte count: ASCII takes 1, Chinese takes
            // 2.
            byte[] character = str.substring(i, i + 1).getBytes(GBK);
            // A character that would cross the width is dropped whole, along with the rest of the
            // string: "品名称" at width 5 keeps two characters (4 bytes), then one space.
            if (used + character.length > width)
            {
                break;
            }
            line.writeBytes(character);
            used += character.length;
        }
        // Pads with spaces up to the width: "ab" at 4 gives 61 62 20 20.
        for (; used < width; used++)
        {
            line.write(' ');
        }
    }

    private static byte[] align(int align)
    {
        // Passes the number as a decimal string.
        return Serialport_Factory.Align(String.valueOf(align));
    }

    /** GS ! n：字号 0..7，宽高同倍 */
    private static byte[] size(int size)
    {
        // Clamps to 0..7 and puts the same multiplier in both nibbles: 2 gives 0x22, 9 gives 0x77,
        // and -1 gives 0x00.
        int n = Math.max(0, Math.min(size, 7));
        return new byte[]{0x1D, 0x21, (byte) (n << 4 | n)};
    }

    private static byte[] join(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
