/*
 * Single-thread executor with a named daemon thread. Tasks run in order, and the thread does not
 * keep the JVM alive.
 */
package com.melbebex.www.jcprintersdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtil {
    private ThreadUtil() {
    }

    /** 单线程池，线程以 name 命名 */
    public static ExecutorService getSingleThreadPool(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}
