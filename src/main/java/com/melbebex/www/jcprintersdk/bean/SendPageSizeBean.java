/*
 * Arguments of the page size command. sendPageSize sends height, width, quantity, diffIndex and
 * serialNumber as two big-endian bytes each, and the rest as one byte each.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 页面尺寸指令的参数：高、宽（点），份数，保留位，页面选项，部分打印方式（0 不支持，1 整页，2 部分），
 * 差分包数，以及本次发送的流水号。
 */
public class SendPageSizeBean {
    public int height;
    public int width;
    public int quantity;
    public int reserved;
    public int pageOption;
    public int partSupport;
    public int diffIndex;
    /**
     * The constructor does not set this field, so it goes out as 0 unless it is assigned first.
     */
    public int serialNumber;

    public SendPageSizeBean(int height, int width, int quantity, int reserved, int pageOption, int partSupport, int diffIndex) {
        this.height = height;
        this.width = width;
        this.quantity = quantity;
        this.reserved = reserved;
        this.pageOption = pageOption;
        this.partSupport = partSupport;
        this.diffIndex = diffIndex;
    }
}
