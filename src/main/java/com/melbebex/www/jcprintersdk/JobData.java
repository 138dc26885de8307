package com.melbebex.www.jcprintersdk;

/**
 * 一页打印任务：index 为页序号（从 1 开始），quantity 为份数；记录已交给打印机与已打出的份数。
 */
public class JobData {
    private final int index;
    public final Object pageData;
    public final int quantity;
    /** 页高（毫米） */
    public int height;
    public byte[] templateBytes;
    public String rfidEpc;
    /** 最近一次发送页面尺寸的流水号 */
    public int serialNumber;
    private volatile int sent;
    private volatile int printed;

    public JobData(int index, Object pageData, int quantity) {
        this.index = index;
        this.pageData = pageData;
        this.quantity = quantity;
    }

    public int getIndex() {
        return index;
    }

    public int getPageIndex() {
        return index;
    }

    /** 已打出的份数 */
    public int getQuantityIndex() {
        return printed;
    }

    public int getSentCount() {
        return sent;
    }

    public void onPageSent(int copies) {
        sent += copies;
    }

    public void onPagePrinted() {
        printed++;
    }

    /** 所有份数都已交给打印机 */
    public boolean isFinish() {
        return sent >= quantity;
    }

    /** 所有份数都已打出 */
    public boolean isFinished() {
        return printed >= quantity;
    }

    @Override
    public String toString() {
        return "JobData{index=" + index + ", quantity=" + quantity + ", sent=" + sent + ", printed=" + printed + "}";
    }
}
