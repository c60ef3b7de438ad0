/*
 * Handles each chunk read for Serialport_Factory2 in a fixed order: hex text to the listener, GBK
 * text to handler_sf2 as BACKDATA, then the static flags that Connection_status and Check_Paper
 * read after sleeping 300 ms, then any pending PrintSender reply.
 */
package com.dp.dp_serialportlist;

import android.os.Message;

import com.dp.dp_serialportlist.port.LabelCommands;
import com.dp.dp_serialportlist.port.PrintSender;
import com.dp.dp_serialportlist.port.ReceivedData;
import com.dp.dp_serialportlist.port.SerialPortBase;

import java.io.UnsupportedEncodingException;

public final class SerialportDataPort extends SerialPortBase {
    private Serialport_Factory2 factory;
    @Override
    protected final void onReceive(ReceivedData result) {
        String strRlt = LabelCommands.toHexString(result.data);
        //传递给别人串口信号
        if (Serialport_Factory2.dataBackListener != null) {
            Serialport_Factory2.dataBackListener.onComDataBack(strRlt);
        }
        if (Serialport_Factory2.handler_sf2 != null) {

            String data = "";
            try {
                // If GBK is unsupported, data stays empty and the message is still sent with an
                // empty string.
                data = new String(result.data, "GBK"); //新建一个字符串，GBK是指中文编码
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            msg.what = Serialport_Factory2.BACKDATA;
            msg.getData().putString("backdata", data);
            Serialport_Factory2.handler_sf2.sendMessage(msg);
        }

        // Any received data counts as a status reply; Connection_status clears this flag before
        // its query and returns it 300 ms later.
        Serialport_Factory2.bGet_sf2 = true;
        if (Serialport_Factory2.bCheck_sf2) {
            if ((strRlt.indexOf("1A") >= 0) || (strRlt.indexOf("0C") >= 0) ||
                    (strRlt.indexOf("50") >= 0) || (strRlt.indexOf("72") >= 0)) {
                Serialport_Factory2.bPaper_sf2 = false;
            } else {
                Serialport_Factory2.bPaper_sf2 = true;
            }
            Serialport_Factory2.bCheck_sf2 = false;
        }

        if (PrintSender.waitingReply) {
            PrintSender.waitingReply = false;

            strRlt = LabelCommands.toHexString(result.data, 0, result.data.length);
            // Keeps only the 23 characters just before the first " 00". For example, if it starts
            // at index 30, characters 7 to 29 are kept; if it starts earlier or is absent, the
            // full text is passed on.
            if (strRlt.indexOf(" 00") >= 23) {
                strRlt = strRlt.substring(strRlt.indexOf(" 00") - 23, strRlt.indexOf(" 00"));
            }
            PrintSender.handleReply(strRlt, Serialport_Factory2.port_sf2);
        }
    }

    public SerialportDataPort(Serialport_Factory2 serialport_Factory2) {
        factory = serialport_Factory2;
    }
}
