package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印会话：PrintManager 设好数据回调后调用 runJob，之后每次 need() 取到的页经 provideData 交回。
 */
public abstract class PrintSession implements JCPrinter {
    public OutputStream outputStream;
    public InputStream inputStream;
    public NeedDataCallBack dataCallback;

    public void setDataCallback(NeedDataCallBack dataCallback) {
        this.dataCallback = dataCallback;
    }

    /** 开始任务。need() 与本方法在同一线程上排队，所以这里必须立即返回 */
    public abstract void runJob();

    /** 打印 need() 取到的一页；8 秒内没有新页时 job 为 null */
    public abstract void provideData(JobData job);
}
