/*
 * Checks the ESC/POS receipt output of both factory classes on the printer stub, with both opened
 * on the same device before each test. Text, barcode, QR and column tests compare against literal
 * hex, which pins each method's argument order and defaults; image tests compare against
 * EscPosCommands output. The last two tests call EscPosCommands directly to pin the alignment
 * mapping and the raster bit layout.
 */
package com.dp.dp_serialportlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.dp.dp_serialportlist.port.LabelCommands;
import com.dp.printer.command.EscPosCommands;

import org.junit.Before;
import org.junit.Test;

/**
 * 小票：文字、条码、二维码、图片、View图像和文字图像、分列
 */
public class ReceiptTest extends PrinterTest
{
    private Serialport_Factory factory;
    private Serialport_Factory2 factory2;

    @Before
    public void openPorts()
    {
        factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
    }

    private static byte[] hex(String hex)
    {
        // Expects two-digit hex tokens separated by single spaces.
        String[] pairs = hex.split(" ");
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return bytes;
    }

    private static Bitmap bitmap()
    {
        // Ten pixels wide makes each raster row two bytes with six padding bits. Pixels left unset
        // in a new ARGB_8888 bitmap are transparent.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.rgb(64, 64, 64));
        // Transparent black, to show that alpha keeps a dark pixel from printing.
        bitmap.setPixel(1, 1, Color.argb(0, 0, 0, 0));
        bitmap.setPixel(2, 1, Color.argb(255, 0, 0, 0));
        bitmap.setPixel(3, 1, Color.rgb(192, 192, 192));
        return bitmap;
    }

    @Test
    public void printText()
    {
        // Align 3 gives 1B 61 02, size 1 gives 1D 21 11 and font 1 gives 1B 4D 01, before the text
        // and 0A. The second call uses align 0 and size 2 (1D 21 22).
        factory2.PrintText("AB", 3, 1, 1);
        factory.PrintText("小票", 0, 2, 0);
        assertReceived(hex("1B 61 02 1D 21 11 1B 4D 01 41 42 0A"),
                hex("1B 61 00 1D 21 22 1B 4D 00 D0 A1 C6 B1 0A"));
    }

    @Test
    public void printBarcode()
    {
        // Type 73 without "{" gets the "{B" prefix and a length byte of 5, and height 80 is 0x50.
        // The second call, type 4, ends with a 0 byte instead.
        factory2.PrintBarcode("123", 73, 2, 80, 2, 2);
        factory.PrintBarcode("4006", 4, 3, 1, 0, 3);
        assertReceived(hex("1B 61 01 1D 68 50 1D 77 02 1D 48 02 1D 6B 49 05 7B 42 31 32 33"),
                hex("1B 61 02 1D 68 01 1D 77 03 1D 48 00 1D 6B 04 34 30 30 36 00"));
    }

    @Test
    public void printQR()
    {
        factory2.PrintQR("hi", 4, 3);
        // The two-argument form uses module size 2 and takes 3 as the alignment, as the expected
        // 31 43 02 and 1B 61 02 show.
        factory.PrintQR("hi", 3);
        // The store length 05 00 is the two data bytes plus three.
        String store = "1D 28 6B 05 00 31 50 30 68 69 1D 28 6B 03 00 31 51 30";
        assertReceived(hex("1B 61 02 1D 28 6B 03 00 31 43 04 " + store),
                hex("1B 61 02 1D 28 6B 03 00 31 43 02 " + store));
    }

    @Test
    public void printImages()
    {
        Bitmap bitmap = bitmap();
        // Each call maps to the EscPosCommands call at the same place in the expected list, all
        // with mode 0. Serialport_Factory's four-argument PrintImage is a plain scale to 16 by 4.
        factory2.PrintImage(bitmap, 0);
        factory2.PrintImage(bitmap, 2, 0, 20);
        factory2.PrintPicture(bitmap, 3, 16);
        factory.PrintImage(bitmap, 16, 4, 2);
        factory.PrintImage(bitmap, 3);
        factory.PrintPicture(bitmap, 2, 20);
        assertReceived(EscPosCommands.image(bitmap, 0, 0), EscPosCommands.picture(bitmap, 2, 0, 20),
                EscPosCommands.picture(bitmap, 3, 0, 16), EscPosCommands.imageScaled(bitmap, 16, 4, 2),
                EscPosCommands.image(bitmap, 3, 0), EscPosCommands.picture(bitmap, 2, 0, 20));
    }

    @Test
    public void printViewAndTextImages()
    {
        TextView view = new TextView(app);
        view.setText("收银台");
        factory2.PrintViewImage(view, 2, 0);
        factory2.PrintTextImage("大字\n第二行", 2, 24, 30);
        factory.PrintViewImage(view, 3, 1);
        // Here 1 is the text size and 40 is the line height.
        factory.PrintTextImage("大字", 3, 1, 40);
        assertReceived(EscPosCommands.viewImage(view, 2, 0), EscPosCommands.textImage("大字\n第二行", 2, 24, 30),
                EscPosCommands.viewImage(view, 3, 1), EscPosCommands.textImage("大字", 3, 1, 40));
    }

    @Test
    public void printColumns()
    {
        factory2.Printcolumncontent("ab", 4, "品名称", 5, "xyz", 2, "", 0);
        // With a ninth argument, Serialport_Factory2 puts a size prefix first (1D 21 11), while
        // Serialport_Factory's call below puts an alignment prefix first (1B 61 02).
        factory2.Printcolumncontent("a", 2, "b", 2, "c", 2, "d", 2, 1);
        factory.Printcolumncontent("a", 2, "b", 2, "c", 2, "d", 2, 3);
        String line = "61 20 62 20 63 20 64 20 0A";
        // "ab" is padded to 4, width 5 takes two two-byte characters plus one space, "xyz" is cut
        // to "xy", and width 0 adds nothing.
        assertReceived(hex("61 62 20 20 C6 B7 C3 FB 20 78 79 0A"), hex("1D 21 11 " + line),
                hex("1B 61 02 " + line));
    }

    @Test
    public void alignmentFollowsAlign()
    {
        assertArrayEquals(hex("1B 61 01 0A"), EscPosCommands.columnContent("", 0, "", 0, "", 0, "", 0, 2));
        assertArrayEquals(hex("1B 61 02 0A"), EscPosCommands.columnContent("", 0, "", 0, "", 0, "", 0, 3));
        assertArrayEquals(hex("1B 61 00 0A"), EscPosCommands.columnContent("", 0, "", 0, "", 0, "", 0, 1));
        // null falls back to 1B 61 00.
        assertArrayEquals(hex("1B 61 00"), Serialport_Factory2.Align(null));
    }

    /**
     * Skips the three alignment bytes, then takes the 8 header bytes and 4 data bytes. Row 0 sets
     * pixel 0 (80) and pixel 9 (byte 1, 40). Row 1 sets only pixel 2 (20), because pixel 1 is
     * transparent and pixel 3's gray of 192 is not below 128.
     */
    @Test
    public void rasterPrintsDarkOpaquePixels()
    {
        // 0: 黑 9: 深灰 (第一行)；1: 透明 2: 黑 3: 浅灰 (第二行)
        assertEquals("1D 76 30 00 02 00 02 00 80 40 20 00",
                LabelCommands.toHexString(EscPosCommands.image(bitmap(), 1, 0), 3, 12));
    }
}
