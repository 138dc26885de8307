/*
 * Event for a pause that is still pending, carrying its phase as an int.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 暂停进行中（打印机尚未停下）；state 为当时的暂停阶段。
 */
public class OnPrintPauseing extends OnBaseData {
    public int state;

    public OnPrintPauseing(int state) {
        this.state = state;
    }
}
