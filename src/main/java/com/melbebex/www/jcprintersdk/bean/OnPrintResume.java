/*
 * Event telling listeners whether a requested resume succeeded.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 继续打印的结果。
 */
public class OnPrintResume extends OnBaseData {
    public boolean success;

    public OnPrintResume(boolean success) {
        this.success = success;
    }
}
