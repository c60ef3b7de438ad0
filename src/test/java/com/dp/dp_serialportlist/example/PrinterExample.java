/*
 * Prints a receipt and a label through Serialport_Factory2 under Robolectric. It registers a
 * static data callback and a main-looper Handler that only print what arrives, then opens ttyS9 at
 * 9600 baud. It sends text, a three-column table, a QR code and a cut, then label text and a
 * barcode between LabelBegin and Labelend. Last, it reads the paper and connection state before
 * closing the port.
 */
package com.dp.dp_serialportlist.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dp.dp_serialportlist.Serialport_Factory2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * 示例：一个应用打印一张小票和一个标签(先启动打印机替身，见README)
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample
{
    @Test
    public void run()
    {
        Context context = RuntimeEnvironment.getApplication();
        Serialport_Factory2.setonComDataBack(data -> System.out.println("printer sent: " + data));
        Serialport_Factory2 printer = Serialport_Factory2.getSerialport_Factory(context,
                new Handler(Looper.getMainLooper(), msg -> {
                    System.out.println("as text: " + msg.getData().getString("backdata"));
                    return true;
                }));
        System.out.println("devices: " + Arrays.toString(printer.getAllDevices()));
        // If ttyS9 cannot be opened, the example prints a hint and stops before sending anything.
        if (!printer.OpenPort("ttyS9", "9600"))
        {
            System.out.println("could not open ttyS9: is the printer stand-in running?");
            return;
        }
        printer.PrintText("小票", 2, 1, 0);
        printer.Printcolumncontent("品名", 8, "数量", 6, "金额", 8, "", 0);
        printer.Printcolumncontent("咖啡", 8, "2", 6, "30.00", 8, "", 0);
        printer.PrintQR("https://example.com/receipt/1", 6, 2);
        printer.PaperCut();
        printer.LabelBegin(40, 30);
        printer.LableText(10, 10, 3, 0, "标签");
        printer.LableBarcode(10, 60, 2, 60, 1, "123456");
        printer.Labelend();
        System.out.println("paper: " + printer.Check_Paper());
        System.out.println("connected: " + printer.Connection_status());
        printer.ClosePort();
        // Runs the messages still queued on Robolectric's main looper, so the Handler prints them
        // before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
