/*
 * Listener for connection and printer status. Each status change arrives as a raw int, and
 * firmware errors arrive with no detail.
 */
package com.melbebex.www.jcprintersdk.callback;

/**
 * 打印机连接与状态回调。
 */
public interface Callback {
    /** 连接成功；type 为打印机的协议版本 */
    void onConnectSuccess(String address, int type);

    /** 连接关闭或丢失 */
    void onDisConnect();

    void onCoverStatus(int coverStatus);

    void onElectricityChange(int powerLevel);

    void onPaperStatus(int paperStatus);

    void onRfidReadStatus(int rfidReadStatus);

    void onRibbonRfidReadStatus(int ribbonRfidReadStatus);

    void onRibbonStatus(int ribbonStatus);

    void onFirmErrors();
}
