/*
 * Sends data to the printer and tracks its progress through confirmation numbers. send writes the
 * data, then a GS ( H request carrying the next four-digit number; handleReply reads the number
 * the printer echoes back into state. All fields are static, so every caller shares one numbering
 * sequence. attach restarts it from randomCode; without attach it starts from 0. sendLabel writes
 * without any request.
 */
package com.dp.dp_serialportlist.port;

import java.nio.charset.StandardCharsets;

/**
 * 打印发送器：发送数据后请打印机回送确认编号
 */
public final class PrintSender
{
    /** 第一个确认编号，由工厂随机生成(1..50) */
    public static int randomCode;
    /** 打印机最后确认的编号，打开串口后为-1 */
    public static int state = -1;
    /** 是否在等待打印机回送确认编号 */
    public static volatile boolean waitingReply = false;
    /** 下一个确认编号 */
    private static int nextCode;

    private PrintSender()
    {
    }

    /**
     * 绑定串口，确认编号从 randomCode 重新开始
     */
    public static void attach(SerialPortBase port)
    {
        nextCode = randomCode;
    }

    /**
     * 发送数据，然后用 GS ( H 请打印机处理完数据后回送下一个确认编号
     */
    public static void send(byte[] cmd, SerialPortBase port)
    {
        port.send(cmd);
        // The number is taken mod 10000 and zero-padded to four ASCII digits before nextCode
        // increments: 7 sends "0007" and 10012 sends "0012".
        byte[] code = String.format("%04d", nextCode++ % 10000).getBytes(StandardCharsets.US_ASCII);
        waitingReply = true;
        port.send(new byte[]{0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, code[0], code[1], code[2], code[3]});
    }

    /**
     * 发送标签数据，不插入请求，以免拆开标签
     */
    public static void sendLabel(byte[] cmd, SerialPortBase port)
    {
        port.send(cmd);
    }

    /**
     * 从回送数据 "37 22 d1 d2 d3 d4" 中读出确认编号，记入 state
     */
    public static void handleReply(String reply, SerialPortBase port)
    {
        // reply is hex text with spaces. For "37 22 30 30 31 32", the four pairs after the marker
        // are read as the characters "0012", and state becomes 12.
        int start = reply.indexOf("37 22 ");
        // Needs the marker plus four more pairs, 17 characters from start; shorter input returns
        // with state unchanged.
        if (start < 0 || reply.length() < start + 17)
        {
            return;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = start + 6; i < start + 18; i += 3)
        {
            digits.append((char) Integer.parseInt(reply.substring(i, i + 2), 16));
        }
        try
        {
            // If the four characters are not all digits, state keeps its previous value.
            state = Integer.parseInt(digits.toString());
        }
        catch (NumberFormatException e)
        {
            // 不是确认编号
        }
    }
}
