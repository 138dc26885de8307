package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/**
 * 打印任务回调。
 */
public interface PrintCallback {
    /** 可以提交第 pageIndex 页；remainBufCount 为待打印队列还能放下的页数 */
    void onBufferFree(int pageIndex, int remainBufCount);

    /** 第 pageIndex 页打完第 quantityIndex 份；map 带 waitTime、rfid、ribbonUsed */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> map);

    void onCancelJob(boolean success);

    /** 打印中的错误；printState 1 已暂停，2 已终止 */
    void onError(int errorCode, int printState);

    /** 不属于某次打印状态的错误 */
    void onError(int errorCode);

    void onPause(boolean success);

    void onPausing();

    void onResume(boolean success);
}
