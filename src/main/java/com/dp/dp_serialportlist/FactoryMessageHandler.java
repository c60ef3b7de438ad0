/*
 * Runs on this handler's thread and turns three message codes into calls on Serialport_Factory.
 * Received hex text goes to onDataReceived. Each of the two status codes sets checkingPaper (one
 * to true, the other to false), updates shared state, and writes the same query bytes to the
 * shared static serialPort.
 */
package com.dp.dp_serialportlist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

//获取消息处理Handler
final class FactoryMessageHandler extends Handler
{
    /**
     * Passed to onDataReceived with each received chunk; the other two branches use only static
     * members.
     */
    private Serialport_Factory factory;
    FactoryMessageHandler(Serialport_Factory factory)
    {
        super();
        this.factory = factory;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        // CONNECT_STATE carries hex text from ReadMessageDispatcher under "readMessage". The other two
        // send the same query and differ only in the flag and the argument they set.
        switch(msg.what) {
            case Serialport_Factory.CONNECT_STATE:// 串口读取到的数据
                Bundle bundle = msg.getData();
                String strReadMessage = bundle.getString("readMessage");
                Serialport_Factory.onDataReceived(factory, strReadMessage);
                break;
            case Serialport_Factory.PAPER_STATE:// 开始检查缺纸
                Log.e("==================", "======开始检查缺纸==");
                // checkingPaper is set before the send, so it already holds its new value when a
                // reply to this query comes back through CONNECT_STATE.
                Serialport_Factory.checkingPaper = true;
                Serialport_Factory.onConnectStateChanged(false);
                byte cmd[] = {0x1b, 0x40, 0x10, 0x04, 0x01};
                Serialport_Factory.serialPort.send(cmd);
                break;
            case Serialport_Factory.CHECKCONNECT_STATE:

                Serialport_Factory.checkingPaper = false;
                Serialport_Factory.clearPaperState(false);
                byte cmd2[] = {0x1b, 0x40, 0x10, 0x04, 0x01};
                Serialport_Factory.serialPort.send(cmd2);
                break;
            default:
                break;
        }
    }

}
