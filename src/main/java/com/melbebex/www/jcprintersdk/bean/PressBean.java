/*
 * Mutable holder pairing a batch's bytes with a packet count kept as a long.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 一个压缩批次：未压缩的数据与它占用的打印机缓冲包数。
 */
public class PressBean {
    public byte[] data;
    public long number;
}
