/*
 * Exercises both factory classes against the printer stub. It covers singleton lookup and device
 * listing, opening and closing, and the Toast shown when opening fails. It also covers the raw
 * bytes of printer control calls and the delivery of data the printer sends back. Tests can leave
 * ports open, because PrinterTest closes both factories after each test. Returned data is watched
 * through the static listeners and the Handler's BACKDATA messages, which await pumps.
 */
package com.dp.dp_serialportlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 工厂、设备列表、打开串口、打印机控制、接收数据
 */
public class PortTest extends PrinterTest
{

    @Test
    public void factoriesListThePrinter()
    {
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        // The same instance comes back whether or not a Handler is passed, so the factory is one
        // shared object.
        assertSame(factory, Serialport_Factory.getSerialport_Factory(app, new Handler(Looper.getMainLooper())));
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        assertSame(factory2, Serialport_Factory2.getSerialport_Factory(app, null));
        // Serialport_Factory lists bare device names, while Serialport_Factory2 lists full paths
        // under /dev.
        assertTrue(Arrays.asList(factory.getAllDevices()).contains("ttyS9"));
        assertTrue(Arrays.asList(factory2.getAllDevicesPath()).contains("/dev/ttyS9"));
    }

    @Test
    public void openAndClose()
    {
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        assertTrue(factory.OpenPort("ttyS9", "9600"));
        assertTrue(factory.isConnection());
        factory.ClosePort();
        assertFalse(factory.isConnection());
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        assertTrue(factory2.OpenPort("ttyS9", "115200"));
        assertTrue(factory2.isConnection());
        // Disconnect ends the connection just as ClosePort does.
        factory2.Disconnect();
        assertFalse(factory2.isConnection());
    }

    @Test
    public void failedOpenShowsMessage()
    {
        // A device that doesn't exist gives the unknown-error message; on the next step, an
        // unsupported baud rate gives the parameter-error message.
        assertFalse(Serialport_Factory2.getSerialport_Factory(app, null).OpenPort("ttyS77", "9600"));
        assertEquals("打开串口失败:未知错误!", ShadowToast.getTextOfLatestToast());
        assertFalse(Serialport_Factory.getSerialport_Factory(app).OpenPort("ttyS9", "12345"));
        assertEquals("打开串口失败:参数错误!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlBytesReachThePrinter()
    {
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
        factory2.PrintTestPage();
        factory2.PrintBlankLine();
        factory2.PaperCut();
        factory2.PaperAllCut();
        // Align_Type is static, and its numbers are shifted by one: "2" sends 1B 61 01 and "3"
        // sends 1B 61 02.
        Serialport_Factory2.Align_Type("2");
        factory2.Sendbyte(new byte[]{0x41, 0x42});
        // The expected arrays follow the call order, since assertReceived looks for each one after
        // the previous match.
        assertReceived(new byte[]{0x1B, 0x40, 0x12, 0x54}, new byte[]{0x0A}, new byte[]{0x1B, 0x6D},
                new byte[]{0x1B, 0x69}, new byte[]{0x1B, 0x61, 0x01}, new byte[]{0x41, 0x42});
        factory2.ClosePort();
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory.PrintTestPage();
        factory.PrintBlankLine();
        factory.PaperCut();
        factory.PaperAllCut();
        Serialport_Factory.Align_Type("3");
        factory.Sendbyte(new byte[]{0x43, 0x44});
        assertReceived(new byte[]{0x1B, 0x40, 0x12, 0x54}, new byte[]{0x0A}, new byte[]{0x1B, 0x6D},
                new byte[]{0x1B, 0x69}, new byte[]{0x1B, 0x61, 0x02}, new byte[]{0x43, 0x44});
    }

    @Test
    public void receivedDataReachesListenersAndHandler()
    {
        List<String> data = new ArrayList<String>();
        List<String> backdata = new ArrayList<String>();
        // The subclassed Handler collects only BACKDATA messages, reading their "backdata" string.
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(android.os.Message msg)
            {
                if (msg.what == Serialport_Factory2.BACKDATA)
                {
                    backdata.add(msg.getData().getString("backdata"));
                }
            }
        });
        // The listener is static and set before OpenPort, so it is in place when the reply
        // arrives.
        Serialport_Factory2.setonComDataBack(data::add);
        factory2.OpenPort("ttyS9", "9600");
        factory2.Sendbyte(new byte[]{0x10, 0x04, 0x01});
        // The stub answers these bytes with 0x12. The Handler gets it as a one-character string,
        // and the listener gets the hex text "12". await pumps the main Looper so the message is
        // handled.
        await(() -> backdata.contains("\u0012") && data.contains("12"));
        factory2.ClosePort();

        List<String> data1 = new ArrayList<String>();
        Serialport_Factory.setonComDataBack(data1::add);
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory.Sendbyte(new byte[]{0x10, 0x04, 0x01});
        // No ClosePort here; closePorts in PrinterTest runs after the test.
        await(() -> data1.contains("12"));
    }
}
