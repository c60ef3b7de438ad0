// Stand-in for the vendor's native serial port library, which no registry serves: it opens a tty
// for reading and writing and puts it in raw mode at the baud rate with stty.
package com.szzk.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * 打开一个串口设备
 */
public class SerialPort
{
    private final FileInputStream input;
    private final FileOutputStream output;

    /**
     * @param device   设备节点
     * @param baudrate 波特率
     * @throws SecurityException         没有读/写权限
     * @throws IOException               设备无法打开
     * @throws InvalidParameterException 串口不支持该波特率
     */
    public SerialPort(File device, int baudrate) throws SecurityException, IOException
    {
        if (device.exists() && !(device.canRead() && device.canWrite()))
        {
            throw new SecurityException("no read/write permission: " + device);
        }
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
        // 读取最多等待0.1秒，读线程因此能够停止
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate),
                "raw", "-echo", "min", "0", "time", "1").redirectErrorStream(true).start();
        try
        {
            if (stty.waitFor() != 0)
            {
                close();
                throw new InvalidParameterException("baud rate not taken: " + baudrate);
            }
        }
        catch (InterruptedException e)
        {
            close();
            throw new IOException(e);
        }
    }

    public InputStream getInputStream()
    {
        return input;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }

    public void close() throws IOException
    {
        input.close();
        output.close();
    }
}
