/*
 * Event telling listeners whether a requested pause succeeded.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 暂停结果。
 */
public class OnPrintPause extends OnBaseData {
    public boolean success;

    public OnPrintPause(boolean success) {
        this.success = success;
    }
}
