package com.melbebex.www.jcprintersdk;

/**
 * 按错误号（code 的高字节）决定打印任务怎么收场。
 */
public final class ErrorClassifier {
    private ErrorClassifier() {
    }

    /** 5 手动停止（按键）：用户在打印机上暂停，任务暂停等待继续 */
    public static boolean isPausable(int code) {
        return (code >> 8) == 5;
    }

    /** 22 通讯异常、23 连接断开：坏的是链路不是任务，不再向打印机发送取消 */
    public static boolean isRecoverable(int code) {
        int number = code >> 8;
        return number == 22 || number == 23;
    }
}
