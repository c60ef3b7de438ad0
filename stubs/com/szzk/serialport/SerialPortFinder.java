// Stand-in for the vendor's serial port library, which no registry serves: it lists the serial
// devices that the kernel's serial drivers name in /proc/tty/drivers.
package com.szzk.serialport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口设备查找
 */
public class SerialPortFinder
{
    /**
     * 获取所有串口设备名，如 ttyS9
     */
    public String[] getAllDevices()
    {
        List<String> names = new ArrayList<String>();
        for (String path : getAllDevicesPath())
        {
            names.add(new File(path).getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * 获取所有串口设备路径，如 /dev/ttyS9
     */
    public String[] getAllDevicesPath()
    {
        List<String> paths = new ArrayList<String>();
        try
        {
            // 每行: 驱动名 设备前缀 主设备号 次设备号范围 类型
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers")))
            {
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial"))
                {
                    continue;
                }
                File prefix = new File(fields[1]);
                File[] files = prefix.getParentFile().listFiles();
                if (files == null)
                {
                    continue;
                }
                for (File file : files)
                {
                    if (file.getName().startsWith(prefix.getName()))
                    {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        paths.sort(null);
        return paths.toArray(new String[0]);
    }
}
