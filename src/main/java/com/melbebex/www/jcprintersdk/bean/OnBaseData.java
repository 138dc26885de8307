package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印过程中 SDK 回调给上层的事件数据基类。
 */
public abstract class OnBaseData {
}
