/*
 * Maps fault bytes to error codes; for example, 2 becomes 0x200. The signed bytes 0x80 to 0xff are
 * negative and give 0.
 */
package com.melbebex.www.jcprintersdk.data;

public final class DataProcess {
    private DataProcess() {
    }

    /**
     * 打印机上报的故障字节 → 回调错误码（错误号在高字节）。故障 1–16（盒盖、缺纸、电量……纸张类型）
     * 与错误号同号；其余返回 0，表示没有对应。
     */
    public static int getCallBackErrorCode(byte errorCode) {
        if (errorCode >= 1 && errorCode <= 16) {
            return errorCode << 8;
        }
        return 0;
    }
}
