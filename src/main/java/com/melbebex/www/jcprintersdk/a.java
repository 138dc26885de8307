package com.melbebex.www.jcprintersdk;

/**
 * SDK 的全局入口：d() 为单例，字段 a 为当前的 JCPrintApi，其 h() 给出连接中的打印机控制器。
 */
public final class a {
    private static final a INSTANCE = new a();

    public volatile JCPrintApi a;

    private a() {
    }

    public static a d() {
        return INSTANCE;
    }
}
