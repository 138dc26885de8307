package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印进度：pageIndex 页（从 1 开始）已打完第 quantityIndex 份。
 */
public class OnPrintProgress extends OnBaseData {
    public int pageIndex;
    public int quantityIndex;
    /** 打印机报告的等待时间 */
    public int waitTime;
    /** 本份写入的 RFID（未写入为 null） */
    public String rfid;
    /** 本份消耗的碳带长度（毫米） */
    public int ribbonUsed;
}
