package com.melbebex.www.jcprintersdk.bean;

/**
 * 缓冲区可接收新页：index 为下一页将得到的序号（从 1 开始）。
 */
public class OnPrintBuffer extends OnBaseData {
    public int index;
}
