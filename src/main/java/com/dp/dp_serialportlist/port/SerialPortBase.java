/*
 * Wraps one serial device. setDevicePath and setBaudrate come before open, which opens the device
 * and starts a dedicated read thread. That thread passes each chunk it reads to the subclass's
 * onReceive, so onReceive never runs on the caller's thread. close stops the loop, waits for the
 * thread and closes the device. send writes straight to the output stream, so serialPort must
 * already be set by open.
 */
package com.dp.dp_serialportlist.port;

import com.szzk.serialport.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 串口基类：打开设备，在自己的读线程里把收到的每段数据交给 onReceive
 */
public abstract class SerialPortBase
{
    private String devicePath;
    private int baudrate;
    private SerialPort serialPort;
    private Thread readThread;
    private volatile boolean reading;

    /**
     * 设置设备节点路径
     */
    public void setDevicePath(String devicePath)
    {
        this.devicePath = devicePath;
    }

    /**
     * 设置波特率
     */
    public void setBaudrate(int baudrate)
    {
        this.baudrate = baudrate;
    }

    /**
     * 打开串口并启动读线程
     *
     * @throws SecurityException                         没有读/写权限
     * @throws IOException                               无法打开
     * @throws java.security.InvalidParameterException 串口不支持该波特率
     */
    public void open() throws SecurityException, IOException
    {
        serialPort = new SerialPort(new File(devicePath), baudrate);
        // Set before the thread starts; otherwise the loop could see false and exit at once.
        reading = true;
        readThread = new Thread(this::read, "serialport-read " + devicePath);
        readThread.start();
    }

    private void read()
    {
        InputStream input = serialPort.getInputStream();
        byte[] buffer = new byte[1024];
        try
        {
            while (reading)
            {
                int size = input.read(buffer);
                if (size > 0)
                {
                    // The chunk is copied because buffer is reused by the next read; a 3-byte read
                    // gives a 3-element array.
                    onReceive(new ReceivedData(Arrays.copyOf(buffer, size)));
                }
            }
        }
        catch (IOException e)
        {
            // 设备已断开
        }
    }

    /**
     * 串口是否已打开
     */
    public boolean isOpen()
    {
        // Open means serialPort is non-null: open sets it, and only the end of close clears it.
        return serialPort != null;
    }

    /**
     * 停止读线程并关闭串口
     */
    public void close()
    {
        if (serialPort == null)
        {
            return;
        }
        // The volatile flag is seen by the read thread, which leaves its loop once its current
        // read returns.
        reading = false;
        try
        {
            readThread.join();
            serialPort.close();
        }
        catch (InterruptedException | IOException e)
        {
            e.printStackTrace();
        }
        // Cleared even if join or close threw, so isOpen reports closed and a second close returns
        // at once.
        serialPort = null;
    }

    /**
     * 发送数据
     */
    public void send(byte[] data)
    {
        try
        {
            serialPort.getOutputStream().write(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 读线程收到数据时调用
     */
    protected abstract void onReceive(ReceivedData data);
}
