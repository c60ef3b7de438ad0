/*
 * Drives a serial-port receipt and label printer through one shared port. OpenPort creates a
 * ReadMessageDispatcher for a /dev node and baud rate and attaches it to PrintSender. After that,
 * the print methods build command bytes with EscPosCommands or LabelCommands and write them either
 * directly or through PrintSender. Almost all state is static, so every instance shares the port,
 * handlers, listener and paper flags. Incoming data is handled in onDataReceived, which forwards
 * it to the listener, settles a pending paper query and returns a trimmed reply to PrintSender
 * when one is awaited. Labels follow the order LabelBegin, content calls, then Labelend.
 */
package com.dp.dp_serialportlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.dp.printer.command.EscPosCommands;
import com.dp.printer.util.MessageUtil;
import com.dp.dp_serialportlist.port.LabelCommands;
import com.dp.dp_serialportlist.port.PrintSender;
import com.szzk.serialport.SerialPortFinder;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

public class Serialport_Factory {
    /**
     * Shared by every instance and by the static methods, replaced on each OpenPort and null until
     * the first one. Methods that write to it directly throw NullPointerException if no port has
     * been opened.
     */
    static ReadMessageDispatcher serialPort;
    private Context context;
    /**
     * Overwritten by each construction. Receives the delayed CHECKCONNECT_STATE message from
     * Connection_status and the immediate PAPER_STATE message from Check_Paper.
     */
    static Handler connectionHandler;
    /**
     * Optional receiver of paper results from onDataReceived, each carrying a boolean under the
     * key PAPER_STATE. Set only through the two-argument getSerialport_Factory.
     */
    static Handler paperHandler;
    /**
     * Result of the latest paper query. Cleared before each query in Check_Paper2 and by
     * clearPaperState, and set by onDataReceived from the reply.
     */
    static boolean paperOk = false;
    private static volatile Serialport_Factory instance;
    private static SerialPortFinder portList = new SerialPortFinder();
    static ComDataBackListener comDataCallback = null;
    /**
     * Set by Check_Paper2 so that the next received data is read as the paper reply.
     * onDataReceived clears it after that one reply.
     */
    static boolean checkingPaper = false;
    public static final int CONNECT_STATE = 9;
    public static final int CHECKCONNECT_STATE = 8;
    public static final int PAPER_STATE = 10;

    /**
     * Creates the single instance on the first call under the class lock. Later calls return that
     * instance and ignore their context, so it keeps the first caller's context.
     */
    public static Serialport_Factory getSerialport_Factory(Context context) {
        synchronized (Serialport_Factory.class) {
            if (instance == null) {
                instance = new Serialport_Factory(context);
            }
        }
        return instance;
    }

    public static Serialport_Factory getSerialport_Factory(Context context, Handler paperhandler) {
        synchronized (Serialport_Factory.class) {
            if (instance == null) {
                instance = new Serialport_Factory(context);
            }
        }
        // Runs on every call, outside the lock, so the latest caller's handler, even null,
        // replaces any earlier one.
        paperHandler = paperhandler;
        return instance;
    }


    /**
     * Public, so it can be called outside the singleton accessors, but the new object still shares
     * all static state.
     */
    public Serialport_Factory(Context context) {
        this.context = context;
        connectionHandler = new FactoryMessageHandler(this);
        // Every construction, including through the public constructor, replaces the shared
        // connectionHandler and draws a new randomCode from 1 to 50.
        PrintSender.randomCode = new Random().nextInt(50) + 1;
    }


    /**
     * Only one listener is kept. A new call replaces it, and null turns forwarding off.
     */
    public static void setonComDataBack(ComDataBackListener callBack) {
        comDataCallback = callBack;
    }

    /**
     * 获取打印机列表
     */
    public String[] getAllDevices() {
        return portList.getAllDevices();
    }

    /**
     * 获取打印机设备节点路径
     */
    public String[] getAllDevicesPath() {
        return portList.getAllDevicesPath();
    }

    /**
     * 打开串口
     *
     * @param devName        串口设备名
     * @param baudrate       串口波特率
     * @return 串口是否已经打开
     */
    public boolean OpenPort(String devName, String baudrate) {
        // Stays false when any of the caught errors occurs. Each of those errors shows a message
        // instead of propagating.
        boolean isOpen = false;
        try {
            if (serialPort != null) {
                // Closing first releases the earlier port before the static reference is replaced.
                serialPort.close();
            }
            // Assigned before open(), so if open() throws, serialPort still refers to this new,
            // unopened dispatcher.
            serialPort = new ReadMessageDispatcher(this);
            //设备节点路径
            serialPort.setDevicePath("/dev/" + devName);
            //波特率
            serialPort.setBaudrate(Integer.parseInt(baudrate));
            // By here the path is "/dev/" plus devName, so "ttyS1" gives "/dev/ttyS1", and a
            // baudrate such as "115200" has been parsed. A non-numeric value would already have
            // thrown NumberFormatException, which is reported as a parameter error.
            serialPort.open(); //打开串口
            // 校验串口是否开启
            isOpen = serialPort.isOpen();
            // Reached only when open() did not throw. The sender's state is reset and it is
            // pointed at the new port.
            PrintSender.state = -1;
            PrintSender.attach(serialPort);
        } catch (SecurityException securityException) {
            MessageUtil.show(context, "打开串口失败:没有串口读/写权限!");
        } catch (IOException ioException) {
            MessageUtil.show(context, "打开串口失败:未知错误!");
        } catch (InvalidParameterException | NumberFormatException parameterException) {
            MessageUtil.show(context, "打开串口失败:参数错误!");
        } catch (UnsatisfiedLinkError error) {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own catch
            // for the missing native library to produce a message.
            MessageUtil.show(context, "请导入libszzkserialport.so文件");
        }
        return isOpen;
    }

    /**
     * 串口是否连接
     *
     * @return 连接状态
     */
    public boolean isConnection() {
        // False when no port has ever been created. After ClosePort the dispatcher is kept, so
        // this reports that dispatcher's own isOpen state.
        return serialPort == null ? false : serialPort.isOpen();

    }

    /**
     * 关闭串口
     */
    public void ClosePort() {
        // Closes the port but keeps the reference, so isConnection afterwards reports the closed
        // state through isOpen.
        if (serialPort != null) {
            serialPort.close();
        }
    }

    /**
     * 打印测试页
     */
    public void PrintTestPage() {
        // Fixed command bytes written straight to the port with no null or connection check.
        byte[] buff = new byte[]{0x1B, 0x40, 0x12, 0x54};
        serialPort.send(buff);
    }

    /**
     * 打印空白行
     */
    public void PrintBlankLine() {
        byte[] buff = EscPosCommands.blankLine();
        serialPort.send(buff);
    }

    public void Connection_status() {
        // Removing the pending message first makes repeated calls within 500 ms collapse into a
        // single delayed check.
        connectionHandler.removeMessages(CHECKCONNECT_STATE);
        connectionHandler.sendEmptyMessageDelayed(CHECKCONNECT_STATE, 500);
    }

    /**
     * 判断是否缺纸
     */
    public void Check_Paper() {
        // Only queues PAPER_STATE on connectionHandler and returns at once. Unlike Check_Paper2,
        // it gives the caller no result.
        connectionHandler.sendEmptyMessage(PAPER_STATE);
    }

    /**
     * 判断是否缺纸
     */
    public boolean Check_Paper2() {
        // Blocks the calling thread for about 600 ms in total: one pause before the query and one
        // to let the reply arrive.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared before the flag is raised, so a stale true from an earlier query cannot be
        // returned if no reply arrives in time.
        paperOk = false;
        checkingPaper = true;
        byte[] buffer = new byte[]{0x1b, 0x40, 0x10, 0x04, 0x04};
        serialPort.send(buffer);
        //休眠300ms，等待打印机返回数据

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // True only if onDataReceived handled a reply during the second pause and found none of
        // its four markers. With no reply, it stays false.
        return paperOk;
    }

    /**
     * Writes one of three alignment commands. "3" selects right, "2" selects center, and any other
     * value, including null or "1", selects left.
     */
    public static void Align_Type(String ALign) {
        byte[] buff = new byte[]{0x1B, 0x61, 0x00}; //居左
        byte[] buff1 = new byte[]{0x1B, 0x61, 0x01};//居中
        byte[] buff2 = new byte[]{0x1B, 0x61, 0x02};//居右
        if (ALign != null) {
            if (ALign.equals("3"))
                buff = buff2;
            else if (ALign.equals("2"))
                buff = buff1;
        }
        serialPort.send(buff);
    }

    /**
     * Makes the same choice as Align_Type but returns the bytes so the caller can combine them
     * with other commands. For example, Align("2") returns the center command.
     */
    public static byte[] Align(String ALign) {
        byte[] buff = new byte[]{0x1B, 0x61, 0x00}; //居左
        byte[] buff1 = new byte[]{0x1B, 0x61, 0x01};//居中
        byte[] buff2 = new byte[]{0x1B, 0x61, 0x02};//居右
        if (ALign != null) {
            if (ALign.equals("3"))
                buff = buff2;
            else if (ALign.equals("2"))
                buff = buff1;
        }
        return buff;
    }

    /**
     * 执行切纸命令
     */
    public void PaperCut() {
        // Written directly to the port, like PaperAllCut, without going through PrintSender.
        byte[] buff = new byte[]{0x1B, 0x6D};
        serialPort.send(buff);

    }

    /**
     * 执行切纸命令
     */
    public void PaperAllCut() {
        byte[] buff = new byte[]{0x1B, 0x69};
        serialPort.send(buff);
    }

    /***
     * 打印文本
     */
    public void PrintText(String text, int alignment, int textsize, int font) {
        // Each receipt method from here builds the complete command and passes it to
        // PrintSender.send together with the current static serialPort.
        byte[] cmd = EscPosCommands.text(text, alignment, textsize, font);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintBarcode(String barcode, int type, int width, int height, int numLocation, int alignment) {
        byte[] cmd = EscPosCommands.barcode(barcode, type, width, height, numLocation, alignment);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintQR(String qrcode, int moduleSize, int alignment) {
        byte[] cmd = EscPosCommands.qrCode(qrcode, moduleSize, alignment);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintQR(String qrcode, int alignment) {
        // Fixes the module size at 2, whereas the three-argument overload lets the caller choose
        // it.
        byte[] cmd = EscPosCommands.qrCode(qrcode, 2, alignment);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintImage(Bitmap bitmap, int imgWidth, int imgHeight, int alignment) {
        byte[] cmd = EscPosCommands.imageScaled(bitmap, imgWidth, imgHeight, alignment);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintImage(Bitmap bitmap, int alignment) {
        // Passes 0 as the third argument. PrintPicture passes the same 0 and adds the printer
        // width.
        byte[] cmd = EscPosCommands.image(bitmap, alignment, 0);
        PrintSender.send(cmd, serialPort);
    }

    /**
     * 打印图片
     *
     * @param bitmap       打印的图片对象
     * @param alignment    图片的位置
     * @param printerWidth 打印机打印的宽度
     */
    public void PrintPicture(Bitmap bitmap, int alignment, int printerWidth) {
        byte[] cmd = EscPosCommands.picture(bitmap, alignment, 0, printerWidth);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintViewImage(View view, int ALignment, int mode) {
        byte[] cmd = EscPosCommands.viewImage(view, ALignment, mode);
        PrintSender.send(cmd, serialPort);
    }

    public void PrintTextImage(String text, int alignment, int textsize, int lineHeight) {
        byte[] cmd = EscPosCommands.textImage(text, alignment, textsize, lineHeight);
        PrintSender.send(cmd, serialPort);
    }

    public void Printcolumncontent(String LeftTxt, int LeftTextSize, String CenterTxt, int CenterTextSize, String RightTxt, int RightTextSize, String separator, int contentlen1) {
        byte[] cmd = EscPosCommands.columnContent(LeftTxt, LeftTextSize, CenterTxt, CenterTextSize, RightTxt, RightTextSize, separator, contentlen1);
        // Written directly instead of through PrintSender.send, unlike the other receipt print
        // methods.
        serialPort.send(cmd);

    }

    public void Printcolumncontent(String LeftTxt, int LeftTextSize, String CenterTxt, int CenterTextSize, String RightTxt, int RightTextSize, String separator, int contentlen1, int ALIGNTYPE) {
        byte[] cmd = EscPosCommands.columnContent(LeftTxt, LeftTextSize, CenterTxt, CenterTextSize, RightTxt, RightTextSize, separator, contentlen1, ALIGNTYPE);
        serialPort.send(cmd);
    }

    /**
     * 设置标签纸宽高
     *
     * @param width  标签纸宽度
     * @param height 标签纸高度
     */
    public void LabelBegin(int width, int height) {
        // Label begin and end are written directly. Only the content commands between them go
        // through PrintSender.sendLabel.
        byte[] cmds = LabelCommands.begin(0, 0, width, height, 0);
        serialPort.send(cmds);
    }

    /**
     * 打印标签二维码
     *
     * @param x      二维码横坐标
     * @param y      二维码纵坐标
     * @param angle  二维码旋转角度
     * @param qrcode 二维码内容
     */
    public void LabelQRCode(int x, int y, int angle, String qrcode) {
        // Uses a fixed cell width of 5, whereas the five-argument overload takes cellwid instead.
        byte[] cmds = LabelCommands.qrCode(x, y, 5, angle, 0, qrcode);
        PrintSender.sendLabel(cmds, serialPort);
    }

    /**
     * 打印标签二维码
     *
     * @param x       二维码横坐标
     * @param y       二维码纵坐标
     * @param cellwid 二维码大小
     * @param angle   二维码旋转角度
     * @param qrcode  二维码内容
     */
    public void LabelQRCode(int x, int y, int cellwid, int angle, String qrcode) {
        byte[] cmds = LabelCommands.qrCode(x, y, cellwid, angle, 0, qrcode);
        PrintSender.sendLabel(cmds, serialPort);
    }

    /**
     * 标签打印文本
     *
     * @param x      坐标
     * @param y      坐标
     * @param font   字体
     * @param angle  角度
     * @param text   内容
     */
    public void LableText(int x, int y, int font, int angle, String text) {
        byte[] cmds = LabelCommands.text(x, y, font, angle, text);
        PrintSender.sendLabel(cmds, serialPort);
    }

    /**
     * 标签打印文本
     *
     * @param x          坐标
     * @param y          坐标
     * @param textformat 文字放大字体
     * @param xMulti     x轴方向字体放大比例
     * @param yMulti     y轴放大比例
     * @param text       内容
     */
    public void LableText(int x, int y, int textformat, int xMulti, int yMulti, String text) {
        byte[] cmds = LabelCommands.scaledText(x, y, textformat, xMulti, yMulti, text);
        PrintSender.sendLabel(cmds, serialPort);
    }

    /**
     * 标签打印图片
     *
     * @param x         x位置
     * @param y         y位置
     * @param threshold 打印阈值
     * @param bitmap    图片
     */
    public void LableImage(int x, int y, int threshold, Bitmap bitmap) {
        byte[] cmds = LabelCommands.image(x, y, threshold, bitmap);
        PrintSender.sendLabel(cmds, serialPort);
    }

    public void LableViewImage(int x, int y, int threshold, View view) {
        byte[] cmds = LabelCommands.viewImage(x, y, threshold, view);
        PrintSender.sendLabel(cmds, serialPort);
    }

    public void LableTextImage(int x, int y, int height, int lineHeight, String text) {
        byte[] cmds = LabelCommands.textImage(x, y, height, lineHeight, text);
        PrintSender.sendLabel(cmds, serialPort);
    }

    public void LableBarcode(int x, int y, int lineWidth, int height, int readable, String code) {
        // Uses barcode type 12, whereas the seven-argument overload takes the type as a parameter.
        byte[] cmds = LabelCommands.barcode(x, y, 12, lineWidth, height, readable, code);
        PrintSender.sendLabel(cmds, serialPort);
    }

    public void LableBarcode(int x, int y, int type, int lineWidth, int height, int readable, String code) {
        byte[] cmds = LabelCommands.barcode(x, y, type, lineWidth, height, readable, code);
        PrintSender.sendLabel(cmds, serialPort);
    }

    /**
     * Must come after LabelBegin and the content calls to complete the label.
     */
    public void Labelend() {
        byte[] cmds = LabelCommands.end();
        serialPort.send(cmds);
    }

    /**
     * Has the same effect as ClosePort: the port is closed and the reference is kept.
     */
    public void Disconnect() {
        if (serialPort != null) {
            serialPort.close();
        }
    }


    /**
     * Drops the bytes silently when no port is open, so unlike the other send methods it cannot
     * throw on a missing port.
     */
    public void Sendbyte(byte[] buff) {
        if (isConnection()) {
            if (serialPort != null) {
                serialPort.send(buff);
            }
        }
    }

    /**
     * 处理串口返回的数据：检查缺纸状态并转发应答
     */
    static void onDataReceived(Serialport_Factory factory, String data) {
        Log.e("==================", paperOk + "======数据返回===" + data);
        // The listener sees every piece of received data, including paper and print replies,
        // before any other handling.
        if (comDataCallback != null) {
            comDataCallback.onComDataBack(data);
        }
        if (checkingPaper) {
            Log.e("==================", "======开始检查缺纸066======" + data);
            // The reply counts as paper present only when it contains none of the four strings
            // "1A", "0C", "50" and "72". Any one of them yields false.
            if (data.indexOf("1A") < 0 && data.indexOf("0C") < 0 && data.indexOf("50") < 0 && data.indexOf("72") < 0) {
                if (paperHandler != null) {
                    Message message = new Message();
                    message.what = PAPER_STATE;
                    // The receiver reads the result under the key PAPER_STATE.
                    message.getData().putBoolean("PAPER_STATE", true);
                    paperHandler.sendMessage(message);
                }
                paperOk = true;
            } else {
                if (paperHandler != null) {
                    Message message = new Message();
                    message.what = PAPER_STATE;
                    message.getData().putBoolean("PAPER_STATE", false);
                    paperHandler.sendMessage(message);
                }
                paperOk = false;
            }
            // Cleared after the first reply, so each query sets the paper state at most once.
            checkingPaper = false;
        }
        // Only the first reply after PrintSender sets waitingReply is trimmed and handed
        // back. The flag is cleared before handling, so later data is not treated as a response.
        if (PrintSender.waitingReply) {
            PrintSender.waitingReply = false;
            String response;
            // indexOf returns -1 when " 00" is absent, which is also below 23, so the whole data
            // is kept. With " 00" at index 30, the response is the 23 characters from index 7 to
            // 29.
            if (data.indexOf(" 00") < 23) {
                response = data;
            } else {
                // 取 " 00" 之前的23个字符
                response = data.substring(data.indexOf(" 00") - 23, data.indexOf(" 00"));
            }
            // The trimmed text goes back to PrintSender together with the current static port.
            PrintSender.handleReply(response, serialPort);
        }
    }

    static void onConnectStateChanged(boolean connected) {
    }

    /**
     * Resets paperOk to false, whatever value state has.
     */
    static void clearPaperState(boolean state) {
        paperOk = false;
    }


}
