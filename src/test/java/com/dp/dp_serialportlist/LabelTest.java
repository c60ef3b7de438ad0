/*
 * Checks the TSPL label output of both factory classes against what the printer stub logs, along
 * with the LabelCommands helpers. The first test drives every label method of Serialport_Factory2
 * and compares with literal command text. It then repeats the calls on Serialport_Factory and
 * compares with LabelCommands output, which pins the defaults each shorter overload fills in. The
 * remaining tests cover hex formatting, the threshold rule for BITMAP data and the mapping from
 * numbers to barcode names and QR levels.
 */
package com.dp.dp_serialportlist;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.dp.dp_serialportlist.port.LabelCommands;

import org.junit.Test;

import java.nio.charset.Charset;

/**
 * 标签
 */
public class LabelTest extends PrinterTest
{
    private static final Charset GBK = Charset.forName("GBK");

    private static byte[] tspl(String lines)
    {
        // GBK, so the expected bytes match how LabelCommands encodes Chinese text.
        return lines.getBytes(GBK);
    }

    /** 一个像素的灰度图 */
    private static Bitmap gray(int level)
    {
        // One pixel gives a one-byte BITMAP row with seven padding bits.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(level, level, level));
        return bitmap;
    }

    @Test
    public void wholeLabelArrivesInOrder()
    {
        TextView view = new TextView(app);
        view.setText("标签");
        Bitmap image = gray(0);
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
        factory2.LabelBegin(40, 30);
        factory2.LableText(10, 10, 3, 0, "品名");
        factory2.LableText(10, 40, 2, 2, 3, "大");
        // The expected bytes show that the four-argument form uses cell width 5 and level L, with
        // 90 as the rotation.
        factory2.LabelQRCode(10, 80, 90, "qr");
        factory2.LabelQRCode(10, 80, 6, 0, "qr2");
        // The six-argument barcode form yields type "128", with 2 as both bar widths; the
        // seven-argument call below passes type 2, which maps to EAN13.
        factory2.LableBarcode(10, 160, 2, 60, 1, "123");
        factory2.LableBarcode(10, 160, 2, 2, 60, 0, "4006");
        factory2.LableImage(200, 10, 128, image);
        factory2.LableViewImage(200, 40, 128, view);
        factory2.LableTextImage(200, 80, 24, 30, "文字");
        factory2.Labelend();
        // The black pixel of gray(0) packs to 0x80 and is inverted to 0x7F, the single data byte
        // in the BITMAP line. View and text images are compared with LabelCommands output, since
        // their pixels depend on rendering.
        assertReceived(tspl("REFERENCE 0,0\r\nSIZE 40 mm,30 mm\r\nDIRECTION 0\r\nCLS\r\n"),
                tspl("TEXT 10,10,\"3\",0,1,1,\"品名\"\r\n"), tspl("TEXT 10,40,\"2\",0,2,3,\"大\"\r\n"),
                tspl("QRCODE 10,80,L,5,A,90,\"qr\"\r\n"), tspl("QRCODE 10,80,L,6,A,0,\"qr2\"\r\n"),
                tspl("BARCODE 10,160,\"128\",60,1,0,2,2,\"123\"\r\n"),
                tspl("BARCODE 10,160,\"EAN13\",60,0,0,2,2,\"4006\"\r\n"),
                tspl("BITMAP 200,10,1,1,0,\u007f\r\n"), LabelCommands.viewImage(200, 40, 128, view),
                LabelCommands.textImage(200, 80, 24, 30, "文字"), tspl("PRINT 1\r\n"));
        // Closed before the second factory opens the same device.
        factory2.ClosePort();

        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory.LabelBegin(60, 40);
        factory.LableText(5, 5, 1, 0, "A");
        factory.LableText(5, 5, 2, 2, 4, "B");
        factory.LabelQRCode(1, 2, 90, "q");
        factory.LabelQRCode(1, 2, 3, 0, "q");
        // According to the expected calls below, this six-argument form is barcode type 12, with 3
        // as narrow and 4 as height.
        factory.LableBarcode(1, 2, 3, 4, 0, "1");
        factory.LableBarcode(1, 2, 3, 4, 5, 0, "2");
        factory.LableImage(1, 2, 128, image);
        factory.LableViewImage(1, 2, 128, view);
        factory.LableTextImage(1, 2, 24, 30, "字");
        factory.Labelend();
        assertReceived(LabelCommands.begin(0, 0, 60, 40, 0), LabelCommands.text(5, 5, 1, 0, "A"),
                LabelCommands.scaledText(5, 5, 2, 2, 4, "B"), LabelCommands.qrCode(1, 2, 5, 90, 0, "q"),
                LabelCommands.qrCode(1, 2, 3, 0, 0, "q"), LabelCommands.barcode(1, 2, 12, 3, 4, 0, "1"),
                LabelCommands.barcode(1, 2, 3, 4, 5, 0, "2"), LabelCommands.image(1, 2, 128, image),
                LabelCommands.viewImage(1, 2, 128, view), LabelCommands.textImage(1, 2, 24, 30, "字"),
                LabelCommands.end());
        factory.ClosePort();
    }

    @Test
    public void toHexString()
    {
        byte[] data = {0x1B, 0x40, 0x0A, (byte) 0xFF};
        assertEquals("1B 40 0A FF", LabelCommands.toHexString(data));
        assertEquals("40 0A", LabelCommands.toHexString(data, 1, 2));
        // An empty array gives an empty string.
        assertEquals("", LabelCommands.toHexString(new byte[0]));
    }

    /** BITMAP 指令里唯一的数据字节(CR LF 之前) */
    private static String bits(int threshold, int level)
    {
        byte[] cmd = LabelCommands.image(0, 0, threshold, gray(level));
        // The single data byte sits just before CR LF, three bytes from the end.
        return LabelCommands.toHexString(cmd, cmd.length - 3, 1);
    }

    @Test
    public void pixelsDarkerThanTheThresholdPrint()
    {
        // TSPL 中0为打印，其余7位补1
        assertEquals("7F", bits(128, 127));
        // Gray 128 is not below 128, so nothing prints and the byte is all ones.
        assertEquals("FF", bits(128, 128));
        // Raising the threshold to 200 makes the same pixel print.
        assertEquals("7F", bits(200, 128));
    }

    @Test
    public void barcodeTypeAndQrLevelFromTheirNumbers()
    {
        // Index 12 and the out-of-range 99 both give "128"; index 0 is UPCA.
        assertEquals("BARCODE 0,0,\"128\",1,0,0,1,1,\"1\"\r\n", new String(LabelCommands.barcode(0, 0, 12, 1, 1, 0, "1")));
        assertEquals("BARCODE 0,0,\"UPCA\",1,0,0,1,1,\"1\"\r\n", new String(LabelCommands.barcode(0, 0, 0, 1, 1, 0, "1")));
        assertEquals("BARCODE 0,0,\"128\",1,0,0,1,1,\"1\"\r\n", new String(LabelCommands.barcode(0, 0, 99, 1, 1, 0, "1")));
        // ecc 3 gives H, 1 gives M, and -1 falls back to L.
        assertEquals("QRCODE 0,0,H,4,A,0,\"q\"\r\n", new String(LabelCommands.qrCode(0, 0, 4, 0, 3, "q")));
        assertEquals("QRCODE 0,0,M,4,A,0,\"q\"\r\n", new String(LabelCommands.qrCode(0, 0, 4, 0, 1, "q")));
        assertEquals("QRCODE 0,0,L,4,A,0,\"q\"\r\n", new String(LabelCommands.qrCode(0, 0, 4, 0, -1, "q")));
    }
}
