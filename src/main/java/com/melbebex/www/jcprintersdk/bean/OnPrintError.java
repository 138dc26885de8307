/*
 * Error event. The constructor sets only errorCode, so printState stays 0 unless it is assigned
 * later.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 打印错误：errorCode 高字节为错误号；printState 1 表示任务已暂停可继续，2 表示任务已终止。
 */
public class OnPrintError extends OnBaseData {
    public int errorCode;
    public int printState;

    public OnPrintError(int errorCode) {
        this.errorCode = errorCode;
    }
}
