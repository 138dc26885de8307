/*
 * Runs one print job as a pull loop. startJob stores the callback and streams and marks the job as
 * printing. runJob sends the start command and asks dataCallback for pages. provideData then sends
 * each page round by round until the page reports finished, and between rounds awaitPrinted polls
 * updateProgress until every copy sent has printed. Each loop and each wait runs only while state
 * is 1 and isCancelled is false, so an error passed to reportError stops all of them.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 会话的取页循环：逐页发送，等打印机把已发的份数打完，再向 PrintManager 要下一页。
 * 打印机回报的进度在轮询状态时经 reportProgress 报出；最后一份打完（totalQuantity 归零）、
 * 任务被取消或出错后循环停止。
 */
public abstract class PrintSessionImpl extends PrintSession {
    /** 等待打印时轮询状态的间隔（毫秒） */
    public static final int POLL_MS = 50;

    public GlobalCallback callback;
    public final Object lock = new Object();
    /** 0 空闲，1 打印中，2 暂停，3 取消/结束，4 错误 */
    public final AtomicInteger state = new AtomicInteger();
    /** 还未打出的份数 */
    public volatile int totalQuantity;
    /** 已交给打印机、还没打完的页；currentTask 为其中正在打印的一页 */
    public final List<JobData> pageQueue = new CopyOnWriteArrayList<>();
    public volatile JobData currentTask;

    public abstract boolean isCancelled();

    /** 向打印机发开始打印（浓度、纸型、模式） */
    public abstract void sendStart();

    /** 查询一次打印进度 */
    public abstract void updateProgress();

    @Override
    public void startJob(GlobalCallback callback, InputStream in, OutputStream out) {
        this.callback = callback;
        this.inputStream = in;
        this.outputStream = out;
        pageQueue.clear();
        currentTask = null;
        // Setting 1 here is what lets provideData and awaitPrinted run; with any other value they
        // return at once.
        state.set(1);
    }

    @Override
    public void runJob() {
        try {
            sendStart();
            // The app is asked for new pages before need pulls the first page into provideData.
            dataCallback.needAppData();
            dataCallback.need();
        } catch (JCPrinter.PrinterException e) {
            reportError(e);
        }
    }

    @Override
    public void provideData(JobData job) {
        try {
            if (job != null) {
                while (!job.isFinish() && state.get() == 1 && !isCancelled()) {
                    commitData(job, "", "");
                    awaitPrinted(job);
                }
            }
            if (state.get() == 1 && !isCancelled() && !Thread.currentThread().isInterrupted()) {
                dataCallback.need();
            }
        } catch (JCPrinter.PrinterException e) {
            reportError(e);
        }
    }

    // 等到已发的份数都打完；任务停止或线程被中断时提前返回
    private void awaitPrinted(JobData job) {
        while (job.getQuantityIndex() < job.getSentCount() && state.get() == 1 && !isCancelled()) {
            updateProgress();
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that the check before dataCallback.need in
                // provideData sees it, and no further page is requested.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** 报告打印中的错误；每个任务只报第一个，任务已停止后不再报 */
    public void reportError(JCPrinter.PrinterException e) {
        // Only a move from state 1 reports anything, so errors while idle, paused, ended or
        // already in error are neither logged nor passed on.
        if (state.compareAndSet(1, 4)) {
            Logger.info("PrintSession", "reportError", e);
            callback.sdkCallback(new OnPrintError(e.code));
        }
    }

    public void reportProgress(OnPrintProgress progress) {
        callback.sdkCallback(progress);
    }
}
