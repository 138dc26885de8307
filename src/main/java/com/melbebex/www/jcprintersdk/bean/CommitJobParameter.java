/*
 * Mutable holder for one page to commit: pixels, size, copies, template, cut type and RFID EPC.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 提交一页的参数：images 为 RGBA 像素，width/height 为点数。
 */
public class CommitJobParameter {
    public byte[] images;
    public int width;
    public int height;
    public int quantity;
    public String templateId;
    public int cutType;
    public String rfidEpc;
}
