/*
 * Single entry point through which the session and DataSend deliver events.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.bean.OnBaseData;

/**
 * 打印任务内部的统一事件回调。
 */
public interface GlobalCallback {
    void sdkCallback(OnBaseData data);
}
