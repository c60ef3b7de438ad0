package com.dp.dp_serialportlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.dp.printer.command.EscPosCommands;
import com.dp.printer.util.MessageUtil;
import com.dp.dp_serialportlist.port.LabelCommands;
import com.dp.dp_serialportlist.port.PrintSender;
import com.szzk.serialport.SerialPortFinder;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

/**
 * Single front end for one serial printer. The port and all status flags are static, so every
 * instance shares the same port and the same flags.
 */
public class Serialport_Factory2
{
    private static volatile Serialport_Factory2 instance_sf2;
    private Context context_sf2;//上下文
    private static SerialPortFinder portList_sf2 = new SerialPortFinder();//串口名列表
    static SerialportDataPort port_sf2;//操作串口的DataPort
    static ComDataBackListener dataBackListener = null;//串口数据返回Listener
    static boolean bCheck_sf2 = false;//检查缺纸
    static boolean bPaper_sf2 = false;//是否缺纸
    static boolean bGet_sf2 = false;//是否获取到状态
    static Handler handler_sf2 = null;
    public static final int BACKDATA = 38;//串口返回数据的Handler消息
    /**
     * 初始化工厂对象
     * @param context 上下文
     */
    public static Serialport_Factory2 getSerialport_Factory(Context context,Handler inputhandler) {
        // The handler is replaced on every call, even when the instance already exists, so the
        // latest caller receives BACKDATA messages. The context is kept only from the first call.
        handler_sf2 = inputhandler;
        synchronized (Serialport_Factory2.class) {
            if (instance_sf2 == null) {
                instance_sf2 = new Serialport_Factory2(context);
            }
        }
        return instance_sf2;
    }

    //初始化参数
    public Serialport_Factory2(Context context) {
        context_sf2 = context;
        // nextInt(50) yields 0..49, so the code ranges over 1..50. It is drawn again each time a
        // factory is constructed, including direct calls to this public constructor.
        PrintSender.randomCode = new Random().nextInt(50)+1;
    }

    /**
     * 监听串口数据接收
     * @param listener
     */
    public static void setonComDataBack(ComDataBackListener listener) {
        dataBackListener = listener;
    }

    /**
     * 串口获取所有设备
     *
     * @return String[]
     */
    public String[] getAllDevices() {
        return portList_sf2.getAllDevices();
    }
    /**
     * 串口获取所有设备路径
     *
     * @return String[]
     */
    public String[] getAllDevicesPath()
    {
        return portList_sf2.getAllDevicesPath();
    }

    /**
     * 打开某个串口
     *
     * @param devName 设备名
     * @param baudrateString 波特率
     * @return boolean
     */
    public boolean OpenPort(String devName, String baudrateString) {
        boolean bIsOpen = false;
        try {
            // The previous port is closed before the new port object replaces it.
            if (port_sf2 != null) {
                port_sf2.close();
            }
            port_sf2 = new SerialportDataPort(this);
            // devName must be a bare name without the /dev/ prefix.
            port_sf2.setDevicePath("/dev/" + devName);
            // A non-numeric baud rate throws NumberFormatException, shown as a parameter error.
            port_sf2.setBaudrate(Integer.parseInt(baudrateString));
            port_sf2.open();

            bIsOpen = port_sf2.isOpen();//是否连接成功

            // The state is reset and the port attached to PrintSender even when isOpen() returned
            // false. Only an exception skips these two steps.
            PrintSender.state = -1;
            PrintSender.attach(port_sf2);
        } catch (SecurityException e) {
            MessageUtil.show(context_sf2, "打开串口失败:没有串口读/写权限!");
        } catch (IOException e) {
            MessageUtil.show(context_sf2, "打开串口失败:未知错误!");
        } catch (InvalidParameterException | NumberFormatException e) {
            MessageUtil.show(context_sf2, "打开串口失败:参数错误!");
        } catch(UnsatisfiedLinkError e){
            // Thrown when the native serial library cannot be loaded.
            MessageUtil.show(context_sf2, "请导入libszzkserialport.so文件");
        }
        return bIsOpen;
    }

    /**
     * 获取当前串口是否连接
     *
     * @return true 已连接|false 未连接
     */
    public boolean isConnection() {
        // port_sf2 stays null until OpenPort has run.
        if(port_sf2 == null)
        {
            return false;
        }
        return port_sf2.isOpen();
    }
    /**
     * 关闭端口
     */
    public void ClosePort()
    {
        if (port_sf2 != null)
        {
            port_sf2.close();
        }
    }
    /**
     * 打印测试页
     */
    public void PrintTestPage()
    {
        // Like every sender below, this needs OpenPort to have run first, because port_sf2 is null
        // before that.
        byte cmd[] = {0x1b, 0x40, 0x12, 0x54};
        port_sf2.send(cmd);
    }
    /**
     * 打印空白
     */
    public void PrintBlankLine()
    {
        byte cmd[] = EscPosCommands.blankLine();
        port_sf2.send(cmd);
    }

    /**
     * 获取打印机状况(缺纸，在线等)
     * @return 是否好连接
     */
    public boolean Connection_status()
    {
        // Blocks the calling thread 300 ms before and 300 ms after the send, about 600 ms in
        // total, so keep it off the UI thread. An interrupt is only printed and the method carries
        // on.
        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Clearing bCheck keeps the reply from being judged as paper status. Clearing bGet lets
        // any data that arrives in the next 300 ms count as a reply.
        bCheck_sf2 = false;
        bGet_sf2 = false;
        byte cmd[] = {0x1b, 0x40, 0x10, 0x04, 0x01};
        port_sf2.send(cmd);

        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // True if onReceive saw any data in the window, not necessarily the answer to this query.
        return bGet_sf2;
    }

    /**
     * 获取打印机是否缺纸
     * @return 是否缺纸
     */
    public boolean Check_Paper() {
        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Must be set before the send so the next received chunk is judged as paper status, which
        // also clears the flag again.
        bCheck_sf2 = true;
        byte cmd[] = {0x1b, 0x40, 0x10, 0x04, 0x01};
        port_sf2.send(cmd);

        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // If nothing arrives within 300 ms, this returns the result of the previous check, which
        // is false before any check.
        return bPaper_sf2;
    }

    /**
     * 获取打印机是否缺纸
     * @return 是否缺纸
     */
    public boolean Check_Paper2() {
        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        bCheck_sf2 = true;
        // Same flow as Check_Paper. Only the last byte of the query differs.
        byte cmd[] = {0x1b, 0x40, 0x10, 0x04, 0x04};
        port_sf2.send(cmd);


        try
        {
            Thread.sleep(300);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return bPaper_sf2;
    }

    /**
     * 设置对齐方式
     * @param align 2 居中 3 右对齐 其他 左对齐
     */
    public static void Align_Type(String align)
    {
        // left by default
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x61;
        cmd[2] = 0;

        byte[] center = {0x1b,0x61,1};
        byte[] right = {0x1b,0x61,2};

        // A null or any value other than "2" or "3" keeps left alignment.
        if (align != null)
        {
            switch (align)
            {
                case "3":// 右对齐
                    cmd = right;
                    break;
                case "2":// 居中
                    cmd =center;
                    break;
                default:// 左对齐
                    break;
            }
        }
        port_sf2.send(cmd);
    }
    /**
     * 设置对齐方式
     * @param align 2 居中 3 右对齐 其他 左对齐
     */
    public static byte[] Align(String align)
    {
        // left by default
        byte[] cmd = new byte[3];
        cmd[0] = 0x1b;
        cmd[1] = 0x61;
        cmd[2] = 0;

        byte[] center = {0x1b,0x61,1};
        byte[] right = {0x1b,0x61,2};

        if (align != null)
        {
            switch (align)
            {
                case "3":// 右对齐
                    cmd = right;
                    break;
                case "2":// 居中
                    cmd =center;
                    break;
                default:// 左对齐
                    break;
            }
        }
        // Returns the bytes without sending them, so a caller can combine them with other data. A
        // new array is built on each call.
        return cmd;
    }

    /**
     * 切纸 部切
     */
    public void PaperCut(){
        byte[] cmd = {0x1b, 0x6d};
        port_sf2.send(cmd);
    }
    /**
     * 切纸 全切
     */
    public void PaperAllCut(){
        byte[] cmd = {0x1b, 0x69};
        port_sf2.send(cmd);
    }
    /**
     * 打印文字
     *
     * @param str
     * @param iAlign 对齐方式
     * @param iSize 大小
     * @param iFont 字体
     */
    public void PrintText(String str, int iAlign, int iSize, int iFont) {
        byte[] cmd = EscPosCommands.text(str, iAlign, iSize, iFont);
        // Formatted content goes through PrintSender. Column content and label begin and end are
        // written straight to the port instead.
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * 打印条形码
     *
     * @param str
     * @param iType
     * @param iWidth
     * @param iheight
     * @param iPosition
     * @param iAlign
     */
    public void PrintBarcode(String str, int iType, int iWidth, int iheight, int iPosition, int iAlign) {
        byte[] cmd = EscPosCommands.barcode(str, iType, iWidth, iheight, iPosition, iAlign);
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * 打印二维码
     *
     * @param str
     * @param iPx
     * @param iAlign
     */
    public void PrintQR(String str, int iPx, int iAlign) {
        byte[] cmd = EscPosCommands.qrCode(str, iPx, iAlign);
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * 打印二维码
     *
     * @param str
     * @param iPx
     */
    public void PrintQR(String str, int iPx) {
        // Same as PrintQR(str, iPx, 2).
        byte[] cmd = EscPosCommands.qrCode(str, iPx,2);
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * PrintLogo
     *
     * @param bitmap
     * @param iAlign
     * @param iMode
     * @param iWidth
     */
    public void PrintImage(Bitmap bitmap, int iAlign, int iMode, int iWidth) {
        byte[] cmd = EscPosCommands.picture(bitmap, iAlign, iMode, iWidth);
        PrintSender.send(cmd, port_sf2);
    }
    /**
     * PrintLogo
     * @param bitmap
     * @param iAlign
     */
    public void PrintImage(Bitmap bitmap,int iAlign)
    {
        byte[] cmd = EscPosCommands.image(bitmap,iAlign,0);
        PrintSender.send(cmd, port_sf2);
    }
    /**
     * PrintPicture
     * @param bitmap
     * @param iAlign
     * @param iWidth
     */
    public void PrintPicture(Bitmap bitmap,int iAlign,int iWidth)
    {
        byte[] cmd = EscPosCommands.picture(bitmap,iAlign, 0, iWidth);
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * 打印View图像
     * @param view
     * @param iAlign
     * @param iMode
     */
    public void PrintViewImage(View view,int iAlign,int iMode)
    {
        byte[] cmd = EscPosCommands.viewImage(view,iAlign,iMode);
        PrintSender.send(cmd, port_sf2);
    }
    /**
     * 打印大号中文
     * @param str
     * @param iAlign
     * @param iSize
     * @param iLineHeight
     */
    public void PrintTextImage(String str,int iAlign,int iSize,int iLineHeight)
    {
        byte[] cmd = EscPosCommands.textImage(str,iAlign,iSize,iLineHeight);
        PrintSender.send(cmd, port_sf2);
    }

    /**
     * 自定义列打印数据
     * @param str1
     * @param iColumn1
     * @param str2
     * @param iColumn2
     * @param str3
     * @param iColumn3
     * @param str4
     * @param iColumn4
     */
    public  void Printcolumncontent(String str1,int iColumn1,String str2,int iColumn2,String str3,int iColumn3,String str4,int iColumn4)
    {
        byte[] cmd = EscPosCommands.columnContent(str1,iColumn1,str2,iColumn2,str3,iColumn3,str4,iColumn4);
        port_sf2.send(cmd);
    }

    /**
     * 自定义列打印数据
     * @param str1
     * @param iColumn1
     * @param str2
     * @param iColumn2
     * @param str3
     * @param iColumn3
     * @param str4
     * @param iColumn4
     * @param iFontSize 字体大小
     */
    public  void Printcolumncontent(String str1,int iColumn1,String str2,int iColumn2,String str3,int iColumn3,String str4,int iColumn4,int iFontSize)
    {
        byte[] cmd = EscPosCommands.columnContentSized(str1,iColumn1,str2,iColumn2,str3,iColumn3,str4,iColumn4,iFontSize);
        port_sf2.send(cmd);
    }

    /**
     * 标签开始
     * @param iWidth 标签纸宽度
     * @param iHeight 标签纸高度
     */
    public void LabelBegin(int iWidth,int iHeight){
        // The two leading values and the last one are fixed at 0. Begin and end go straight to the
        // port, while the label elements between them go through PrintSender.sendLabel.
        byte[] cmd = LabelCommands.begin(0,0,iWidth,iHeight,0);
        port_sf2.send(cmd);

    }
    /**
     * 标签二维码
     * @param iX x坐标
     * @param iY y坐标
     * @param iRotation 旋转角度
     * @param sBarCode 二维码内容
     */
    public void LabelQRCode(int iX, int iY, int iRotation, String sBarCode){
        // 5 fills the slot that the other overload takes as iCellWidth.
        byte[] cmd = LabelCommands.qrCode(iX,iY,5,iRotation,0,sBarCode);
        PrintSender.sendLabel(cmd, port_sf2);

    }
    /**
     * 标签二维码
     * @param iX x坐标
     * @param iY y坐标
     * @param iCellWidth 二维码大小
     * @param iRotation 旋转角度
     * @param sBarCode 二维码内容
     */
    public void LabelQRCode(int iX, int iY, int iCellWidth, int iRotation, String sBarCode){
        byte[] cmd = LabelCommands.qrCode(iX,iY,iCellWidth,iRotation,0,sBarCode);
        PrintSender.sendLabel(cmd, port_sf2);

    }
    /**
     * 标签的文字
     * @param iX x坐标
     * @param iY y坐标
     * @param iFont 字体
     * @param iRotation 旋转角度
     * @param sText 字内容
     */
    public void LableText(int iX, int iY, int iFont, int iRotation, String sText){
        byte[] cmd = LabelCommands.text(iX,iY,iFont,iRotation,sText);
        PrintSender.sendLabel(cmd, port_sf2);

    }
    /**
     * 标签的文字
     * @param iX x坐标
     * @param iY y坐标
     * @param fontsize 字号
     * @param x_len 横坐标放大
     * @param y_len 纵坐标放大
     * @param sText 字内容
     */
    public void LableText(int iX, int iY, int fontsize,int x_len,int y_len, String sText){
        byte[] cmd = LabelCommands.scaledText(iX,iY,fontsize,x_len,y_len,sText);
        PrintSender.sendLabel(cmd, port_sf2);
    }
    public void LableImage(int iX, int iY, int iThreshold, Bitmap iBitmap){
        byte[] cmd = LabelCommands.image(iX,iY,iThreshold,iBitmap);
        PrintSender.sendLabel(cmd, port_sf2);

    }
    /**
     * 标签打印View图像
     * @param iX
     * @param iY
     * @param iThreshold 打印阈值
     * @param view
     */
    public void LableViewImage(int iX,int iY, int iThreshold,View view)
    {
        byte[] cmd = LabelCommands.viewImage(iX,iY,iThreshold,view);
        PrintSender.sendLabel(cmd, port_sf2);
    }

    /**
     * @param iX
     * @param iY
     * @param fontwidth 字号
     * @param iLineHeight
     * @param sText
     */
    public void LableTextImage(int iX,int iY,int fontwidth,int iLineHeight,String sText)
    {
        byte[] cmd = LabelCommands.textImage(iX,iY,fontwidth,iLineHeight,sText);
        PrintSender.sendLabel(cmd, port_sf2);
    }
    /**
     * 标签的一维条码
     * @param iX x坐标
     * @param iY y坐标
     * @param iWidth   窄单元实际尺寸（点）
     * @param iHeight 条码高度（点）
     * @param iReadable 0=不打印人类可读的字符  1=打印人类可读的字符
     * @param sContent 条码内容
     */
    public void LableBarcode(int iX, int iY, int iWidth, int iHeight, int iReadable, String sContent){
        // 12 fills the slot that the other overload takes as iType.
        byte[] cmd = LabelCommands.barcode(iX,iY,12,iWidth,iHeight,iReadable,sContent);
        PrintSender.sendLabel(cmd, port_sf2);

    }
    /**
     * 标签的条码
     * @param iX x坐标
     * @param iY y坐标
     * @param iType  打印类型
     * @param iWidth   窄单元实际尺寸（点）
     * @param iHeight 条码高度（点）
     * @param iReadable 0=不打印人类可读的字符  1=打印人类可读的字符
     * @param sContent 条码内容
     */
    public void LableBarcode(int iX, int iY, int iType, int iWidth, int iHeight, int iReadable, String sContent){
        byte[] cmd = LabelCommands.barcode(iX,iY,iType,iWidth,iHeight,iReadable,sContent);
        PrintSender.sendLabel(cmd, port_sf2);

    }

    /**
     * 标签终止
     */
    public void Labelend(){
        byte[] cmd = LabelCommands.end();
        port_sf2.send(cmd);
    }

    /**
     * 断开端口
     */
    public void Disconnect() {
        // Same effect as ClosePort.
        if (port_sf2 != null)
        {
            port_sf2.close();
        }
    }
    /**发送外部数据**/
    public void Sendbyte(byte[] data) {
        // Data is dropped silently when there is no open port.
        if (isConnection())
        {
            port_sf2.send(data);
        }
    }
}
