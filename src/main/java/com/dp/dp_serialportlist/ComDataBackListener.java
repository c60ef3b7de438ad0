package com.dp.dp_serialportlist;

//回发数据接口
public interface ComDataBackListener
{
}
