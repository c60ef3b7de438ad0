package com.dp.dp_serialportlist;

//回发数据接口
public interface ComDataBackListener
{
    /**
     * 串口收到数据
     * @param data 十六进制文本，如 "1B 40 0A"
     */
    void onComDataBack(String data);
}
