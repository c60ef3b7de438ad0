/*
 * Tests how both factory classes read printer replies to the paper check, the connection check and
 * a print job. Serialport_Factory2 returns each answer from the call itself, while
 * Serialport_Factory delivers it later through a Handler message or a static callback, so the test
 * waits for it with await. start, stop, app, await and onThread come from PrinterTest. The last
 * two tests open no port and push reply bytes or hex text straight into the receive methods.
 */
package com.dp.dp_serialportlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dp.dp_serialportlist.port.PrintSender;
import com.dp.dp_serialportlist.port.ReceivedData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印机回复：缺纸检查、连接状态、打印确认
 */
public class ReplyTest extends PrinterTest
{

    /** 两个工厂的四种缺纸检查，都应得到 paper */
    private void checkPaper(boolean paper) throws Exception
    {
        // start gets the same flag that every check must return, so paperPresent and paperOut
        // share this body.
        start(paper);
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
        assertEquals(paper, factory2.Check_Paper());
        assertEquals(paper, factory2.Check_Paper2());
        // Closed before Serialport_Factory opens the same ttyS9, so only one factory holds the
        // port at a time.
        factory2.ClosePort();

        List<Boolean> states = new ArrayList<Boolean>();
        // Here Check_Paper returns nothing that is checked; the result comes as a PAPER_STATE
        // message to this main-looper Handler, which collects it in states.
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app, new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == Serialport_Factory.PAPER_STATE)
                {
                    states.add(msg.getData().getBoolean("PAPER_STATE"));
                }
            }
        });
        factory.OpenPort("ttyS9", "9600");
        factory.Check_Paper();
        await(() -> !states.isEmpty());
        assertEquals(paper, states.get(0));
        assertEquals(paper, onThread(factory::Check_Paper2));
    }

    @Test
    public void paperPresent() throws Exception
    {
        checkPaper(true);
    }

    @Test
    public void paperOut() throws Exception
    {
        checkPaper(false);
    }

    @Test
    public void connectionStatus() throws Exception
    {
        start(true);
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
        assertTrue(factory2.Connection_status());
        factory2.ClosePort();

        List<String> data = new ArrayList<String>();
        // The static callback is set before the instance is obtained; the connection reply reaches
        // it as text, and the test waits until "12" has arrived.
        Serialport_Factory.setonComDataBack(data::add);
        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory.Connection_status();
        await(() -> data.contains("12"));
        factory.ClosePort();

        factory2.OpenPort("ttyS9", "9600");
        stop();
        assertFalse(factory2.Connection_status());
    }

    @Test
    public void printIsConfirmed() throws Exception
    {
        start(true);
        Serialport_Factory2 factory2 = Serialport_Factory2.getSerialport_Factory(app, null);
        factory2.OpenPort("ttyS9", "9600");
        assertEquals(-1, PrintSender.state);
        factory2.PrintText("1", 0, 0, 0);
        // Each confirmed print sets PrintSender.state: the first job to randomCode, the second to
        // randomCode + 1.
        await(() -> PrintSender.state == PrintSender.randomCode);
        factory2.PrintText("2", 0, 0, 0);
        await(() -> PrintSender.state == PrintSender.randomCode + 1);
        factory2.ClosePort();

        Serialport_Factory factory = Serialport_Factory.getSerialport_Factory(app);
        factory.OpenPort("ttyS9", "9600");
        factory.PrintBlankLine();
        factory.PrintText("3", 0, 0, 0);
        // After the two jobs above left state at randomCode + 1, this wait ends only when state is
        // randomCode again.
        await(() -> PrintSender.state == PrintSender.randomCode);
    }

    @Test
    public void fourMarkersMeanNoPaper()
    {
        SerialportDataPort port = new SerialportDataPort(null);
        for (byte reply : new byte[]{0x1A, 0x0C, 0x50, 0x72, 0x12})
        {
            // Each reply byte follows a 0x00; of 0x1A, 0x0C, 0x50, 0x72 and 0x12, only 0x12 must
            // read as paper present, here and in the hex text form such as "00 1A".
            boolean paper = reply == 0x12;
            Serialport_Factory2.bCheck_sf2 = true;
            port.onReceive(new ReceivedData(new byte[]{0x00, reply}));
            assertEquals(paper, Serialport_Factory2.bPaper_sf2);
            Serialport_Factory.checkingPaper = true;
            Serialport_Factory.onDataReceived(null, "00 " + String.format("%02X", reply));
            assertEquals(paper, Serialport_Factory.paperOk);
        }
    }

    @Test
    public void replyTrimmedToThe23CharactersBefore00()
    {
        // In "AA BB CC DD 37 22 30 30 34 32 00" the 23 characters before " 00" are "CC DD 37 22 30
        // 30 34 32"; after 37 22 come the ASCII digits "0042", so state becomes 42.
        PrintSender.waitingReply = true;
        Serialport_Factory.onDataReceived(null, "AA BB CC DD 37 22 30 30 34 32 00");
        assertEquals(42, PrintSender.state);
        PrintSender.waitingReply = true;
        // SerialportDataPort gets raw bytes instead of hex text; 30 30 34 33 is "0043", so 43.
        new SerialportDataPort(null).onReceive(new ReceivedData(new byte[]{0x37, 0x22, 0x30, 0x30, 0x34, 0x33, 0x00}));
        assertEquals(43, PrintSender.state);
        PrintSender.waitingReply = true;
        // 只看 " 00" 之前的23个字符，前面的旧编号不算
        Serialport_Factory.onDataReceived(null, "37 22 30 30 34 31 AA BB CC DD 37 22 30 30 34 35 00");
        // The kept 23 characters are "CC DD 37 22 30 30 34 35", so the 0041 at the start is
        // ignored and state is 45.
        assertEquals(45, PrintSender.state);
    }
}
