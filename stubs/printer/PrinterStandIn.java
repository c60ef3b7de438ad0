// Stand-in for the printer, a device: socat links a pseudo-terminal at /dev/ttyS9 to this
// program's standard input and output (see printer.sh). It writes every byte it gets, as hex, to
// a log file, and answers the two requests that the library sends.
package printer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * 打印机替身: java PrinterStandIn.java 日志文件 [--no-paper]
 */
public class PrinterStandIn
{
    public static void main(String[] args) throws IOException
    {
        boolean noPaper = args.length > 1 && args[1].equals("--no-paper");
        InputStream in = System.in;
        OutputStream out = System.out;
        // 最近收到的11个字节，足以容纳 GS ( H 请求
        int[] last = new int[11];
        try (Writer log = new FileWriter(args[0]))
        {
            int b;
            while ((b = in.read()) >= 0)
            {
                // Every byte is only written to the log, unlike a real printer, which prints the
                // data it receives.
                log.write(String.format("%02X ", b));
                if (in.available() == 0)
                {
                    log.flush();
                }
                System.arraycopy(last, 1, last, 0, last.length - 1);
                last[last.length - 1] = b;
                // DLE EOT n: 实时状态
                if (last[8] == 0x10 && last[9] == 0x04)
                {
                    int status = 0x12;
                    if (noPaper && b == 1)
                    {
                        status = 0x1A;
                    }
                    else if (noPaper && b == 4)
                    {
                        status = 0x72;
                    }
                    out.write(status);
                    out.flush();
                }
                // GS ( H 06 00 30 30 d1 d2 d3 d4: 处理完之前的数据后回送 d1..d4
                if (last[0] == 0x1D && last[1] == 0x28 && last[2] == 0x48 && last[3] == 0x06
                        && last[4] == 0x00 && last[5] == 0x30 && last[6] == 0x30)
                {
                    out.write(new byte[]{0x37, 0x22, (byte) last[7], (byte) last[8], (byte) last[9], (byte) b, 0x00});
                    out.flush();
                }
            }
        }
    }
}
