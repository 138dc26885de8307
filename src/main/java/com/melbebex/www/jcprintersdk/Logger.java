package com.melbebex.www.jcprintersdk;

import android.util.Log;

/**
 * SDK 日志：tag + 方法名 + 内容。
 */
public final class Logger {
    private Logger() {
    }

    public static void info(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    public static void info(String tag, String method, Throwable t) {
        Log.i(tag, method, t);
    }

    public static void i(String tag, String method, String msg) {
        info(tag, method, msg);
    }

    public static void debug(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void d(String tag, String method, String msg) {
        debug(tag, method, msg);
    }
}
