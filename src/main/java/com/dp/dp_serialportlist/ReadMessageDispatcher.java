/*
 * Takes raw serial data through SerialPortBase.onReceive, turns it into hex text and posts it to
 * Serialport_Factory.connectionHandler, so parsing runs on that handler's thread.
 */
package com.dp.dp_serialportlist;

import android.os.Bundle;
import android.os.Message;

import com.dp.dp_serialportlist.port.LabelCommands;
import com.dp.dp_serialportlist.port.ReceivedData;
import com.dp.dp_serialportlist.port.SerialPortBase;

/**
 * 命令转发器
 */
public final class ReadMessageDispatcher extends SerialPortBase
{
	/**
	 * The factory argument is ignored, since all output goes through static members of
	 * Serialport_Factory.
	 */
	public ReadMessageDispatcher(Serialport_Factory serialport_Factory)
    {

    }

    @Override
    protected final void onReceive(ReceivedData result)
    {
        String strRlt = LabelCommands.toHexString(result.data);
        // 所有返回数据都在这里转发给Handler
        Message msg = new Message();
        msg.what = Serialport_Factory.CONNECT_STATE;
        Bundle bundle = msg.getData();
        bundle.putString("readMessage", strRlt);
        // connectionHandler must be set before any data arrives, or this throws
        // NullPointerException.
        Serialport_Factory.connectionHandler.sendMessage(msg);
    }
}
