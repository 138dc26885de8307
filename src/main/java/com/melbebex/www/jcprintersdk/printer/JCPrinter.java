/*
 * Print-job operations that one printer implements, plus the unchecked error type they throw;
 * PrintSessionImpl catches that error and reports its code.
 */
package com.melbebex.www.jcprintersdk.printer;

import com.melbebex.www.jcprintersdk.JobData;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 一台打印机的打印任务操作，由 PrintManager 驱动。
 */
public interface JCPrinter {

    void startJob(GlobalCallback callback, InputStream in, OutputStream out);

    /** 把 RGBA 像素转换为打印机的页数据 */
    Object generatePageData(int jobType, byte[] images, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int quantity);

    /** 发送一页的一轮数据（页面尺寸 + 光栅） */
    void commitData(JobData job, String rfid, String templateId);

    /**
     * Takes the output stream first, unlike startJob, pause and resume.
     */
    boolean cancelJob(OutputStream out, InputStream in);

    boolean endJob(OutputStream out, InputStream in);

    void pause(InputStream in, OutputStream out);

    void resume(InputStream in, OutputStream out);

    /**
     * 打印错误：code 的高字节为错误号（见应用的错误码表），低字节为细分原因。
     */
    class PrinterException extends RuntimeException {
        public final int code;

        public PrinterException(int code) {
            // The message shows the code in hex, for example 0x201 for error 2 with reason 1.
            super("printer error 0x" + Integer.toHexString(code));
            this.code = code;
        }
    }
}
