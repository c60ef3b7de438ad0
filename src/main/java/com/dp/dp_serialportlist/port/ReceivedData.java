/*
 * Holds one chunk of bytes read from the port, handed to onReceive.
 */
package com.dp.dp_serialportlist.port;

/**
 * 串口收到的一段数据
 */
public final class ReceivedData
{
    /** 收到的字节 */
    public final byte[] data;

    public ReceivedData(byte[] data)
    {
        this.data = data;
    }
}
