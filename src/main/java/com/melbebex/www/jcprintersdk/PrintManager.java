/*
 * Runs one print job between the app, which supplies page images, and a printer session, which
 * sends them over the given streams. Pages handed to commitData become JobData entries in
 * pageTaskQueue. Worker threads started by waitDataCommitNew, or the older loop in waitDataCommit,
 * ask the app for more pages through OnPrintBuffer events while four or fewer tasks are queued,
 * and pass queued tasks to the printer. printState is shared by the callers, the callback and the
 * workers: workers stop once it reads 0 or 3, and pause, resume, cancel and end move it between
 * states. A job must be started before pages are committed, because starting clears the queue.
 */
package com.melbebex.www.jcprintersdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.CommitJobParameter;
import com.melbebex.www.jcprintersdk.bean.OnBaseData;
import com.melbebex.www.jcprintersdk.bean.OnPrintBuffer;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintPauseing;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PrintManager {
    //打印状态：0 空闲，1 打印中，2 暂停，3 取消/结束，4 错误，7 暂停中
    public volatile int printState = 0;
    /**
     * Unlike printState, cancelPrint leaves this at 3 after its finally block resets printState to
     * 0.
     */
    public volatile int lastPrintState = 0;
    public OutputStream outputStream;
    public InputStream inputStream;
    public PrinterProvider printer;
    public ExecutorService printExecutor = null;
    public ExecutorService appDataExecutor = null;
    /**
     * A deque so that waitDataCommit can push a partly sent task back to the front with addFirst.
     */
    public final LinkedBlockingDeque<JobData> pageTaskQueue = new LinkedBlockingDeque<>();
    /**
     * Guards the low-water check and page request in both worker loops. The waitDataCommit loop
     * also waits on it while paused, and resume, cancel and a job restart notify it.
     */
    public final Object lock = new Object();
    /**
     * Set when needAppData sends a page request and cleared by commitData, so at most one request
     * is outstanding at a time.
     */
    public volatile boolean dataRequested = false;
    public GlobalCallback callback;
    public static final String TAG = "PrintManager";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 1 at job start and advanced once per committed page. Its current value, sent as the
     * OnPrintBuffer index, is the index the next committed page will receive.
     */
    public AtomicInteger taskIdGenerator = new AtomicInteger();
    /**
     * Captured at job start and passed to generatePageData for every committed page.
     */
    public int jobType;

    public int getLastPrintState() {
        return lastPrintState;
    }


    public PrintManager() {
    }

    public PrintManager(OutputStream outputStream, InputStream inputStream, PrinterProvider printer, GlobalCallback callback) {
        this.callback = callback;
        this.printer = printer;
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        printState = 0;
    }

    /**
     * Session events pass through here before reaching the app callback. Error, pausing, pause and
     * resume events update printState first. Errors are delivered on the main thread, while all
     * other events are forwarded on the calling thread.
     */
    public final GlobalCallback internalCallback = new GlobalCallback() {
        @Override
        public void sdkCallback(final OnBaseData data) {
            if (data instanceof OnPrintError) {
                final OnPrintError error = (OnPrintError) data;
                //表示错误状态 如果是可暂停的错误，则进入暂停，否则为直接终止
                printState = 4;
                lastPrintState = 4;
                if (ErrorClassifier.isPausable(error.errorCode)) {
                    pausePrint();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the high byte of the code is reported: 0x0A03 becomes 0x0A, and
                            // 0xFF05 becomes 0xFF, which is reported as -1. printState 1 on the
                            // error marks the pausable path, and 2 marks the terminating path.
                            error.errorCode >>= 8;
                            if (error.errorCode == 0xFF) {
                                error.errorCode = -1;
                            }
                            error.printState = 1;
                            callback.sdkCallback(error);
                        }
                    });
                    return;
                }
                // Only non-recoverable errors cancel the job on the printer. Both kinds stop the
                // print executor and leave printState at 0, which also ends the worker loops.
                boolean isFatal = !ErrorClassifier.isRecoverable(error.errorCode);
                if (isFatal) {
                    // Exceptions from cancelPrint are swallowed so that the error still reaches
                    // the app.
                    try {
                        cancelPrint();
                    } catch (Exception e) {

                    }
                }
                printState = 0;
                if (printExecutor != null)
                    printExecutor.shutdownNow();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        error.errorCode >>= 8;
                        if (error.errorCode == 0xFF) {
                            error.errorCode = -1;
                        }
                        error.printState = 2;
                        callback.sdkCallback(error);
                    }
                });
                return;
            } else if (data instanceof OnPrintPauseing) {
                printState = 7;
                callback.sdkCallback(data);
                return;
            } else if (data instanceof OnPrintPause) {
                printState = 2;
                callback.sdkCallback(data);
                return;
            } else if (data instanceof OnPrintResume) {
                printState = 1;
                callback.sdkCallback(data);
                return;
            }
            callback.sdkCallback(data);
        }
    };


    /**
     * Hands internalCallback to the session so its events pass through the state tracking above.
     */
    public void startJob() {
        printer.get().startJob(internalCallback, inputStream, outputStream);
    }

    /**
     * 提交打印数据
     *
     * @param jobParams
     */
    public void commitData(CommitJobParameter jobParams) {
        // Input without images, or with zero width or height, is dropped. dataRequested is still
        // cleared in finally, so needAppData may ask again. Exceptions are logged, not rethrown,
        // and in that case the page is not queued.
        try {
            if (jobParams.images == null || jobParams.width == 0 || jobParams.height == 0) {
                return;
            }
            Object pageImage = printer.get().generatePageData(jobType, jobParams.images, jobParams.width, jobParams.height, 0, 0, 0, 0, jobParams.quantity);
            final JobData pagePrintTask = new JobData(taskIdGenerator.getAndAdd(1), pageImage, jobParams.quantity);
            // Integer division by 8: a height of 240 gives 30, and 243 also gives 30.
            pagePrintTask.height = jobParams.height / 8;

            // The template id is normalised to exactly 32 bytes. It is cut to 32 characters,
            // encoded with the platform default charset, and copied into a zero-filled 32-byte
            // buffer. The copy is capped again because multi-byte characters can encode to more
            // than 32 bytes. For example, "ABC" gives 3 bytes followed by 29 zero bytes.
            if (TextUtils.isEmpty(jobParams.templateId)) {
                jobParams.templateId = "";
            }
            if (jobParams.templateId.length() > 32) {
                jobParams.templateId = jobParams.templateId.substring(0, 32);
            }
            byte[] source = jobParams.templateId.getBytes();
            ByteBuffer destination = ByteBuffer.allocate(32);
            destination.put(source, 0, Math.min(source.length, 32));

            pagePrintTask.templateBytes = destination.array();

            // Cut type and RFID data are applied only when the generated page is a PageData.
            if (pageImage instanceof PageData) {
                ((PageData) pageImage).cutType = jobParams.cutType;
                pagePrintTask.rfidEpc = jobParams.rfidEpc;
            }
            Logger.info("JCPrinter", "commitData", "printTask is " + pagePrintTask);
            pageTaskQueue.add(pagePrintTask);
        } catch (Exception e) {
            Logger.info(TAG, "commitData", e);
        } finally {
            //提交数据后置false（含提前返回）
            dataRequested = false;
        }
    }

    /**
     * 开启打印流程
     */
    public void waitDataCommitNew(final int jobType) {
        // Resets the per-job state, replaces both executors, wires the data callbacks into the
        // session, starts the job and runs the session loop on the print executor.
        this.jobType = jobType;
        Logger.info(TAG, "waitDataCommitNew", "start waitDataCommitNew");
        taskIdGenerator.set(1);
        //重置状态
        pageTaskQueue.clear();
        dataRequested = false;

        // Stops the previous job's workers before new ones are created. notifyAll releases any
        // loop blocked on lock, and shutdownNow interrupts the running tasks.
        if (printExecutor != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
            if (appDataExecutor != null) {
                appDataExecutor.shutdownNow();
            }
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        // Fresh single-thread pools with unique names, so work from an earlier job never shares a
        // thread with this one.
        printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
        appDataExecutor = ThreadUtil.getSingleThreadPool("AppData-" + UUID.randomUUID());

        final PrintSession session;
        // If the printer object is not a PrintSession, the method returns with the new executors
        // created but printState unchanged.
        try {
            session = (PrintSession) printer.get();
        } catch (Exception e) {
            return;
        }
        printState = 1;
        lastPrintState = printState;
        session.setDataCallback(new NeedDataCallBack() {
            //出错后待重新发送的任务
            public ArrayList<JobData> pendingJobs = new ArrayList<>();

            @Override
            public void need() {
                // Runs on the single print thread, so each request is handled in order with the
                // other work queued there.
                printExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JobData pagePrintTask = null;
                            Logger.info(TAG, "need()", "pageTaskQueue.size:" + pageTaskQueue.size() + "     alreadyCommit.size:" + pendingJobs.size());
                            if (pendingJobs.size() > 0) {
                                pagePrintTask = pendingJobs.get(0);
                                pendingJobs.remove(0);
                                session.provideData(pagePrintTask);
                                return;
                            }

                            // Polls up to four times for 2 seconds each, up to 8 seconds in all.
                            // It gives up silently if the job becomes idle or cancelled. After
                            // four empty polls pagePrintTask is still null, and that null value is
                            // what reaches provideData.
                            for (int i = 0; i < 4; i++) {
                                if (printState == 0 || printState == 3)
                                    return;
                                pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                                if (pagePrintTask != null) {
                                    break;
                                }
                            }
                            session.provideData(pagePrintTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.info(TAG, "need()", "error:" + e.getMessage());
                        }

                    }
                });
            }

            @Override
            public void needAppData() {
                // Captured so that the catch block clears the field only if it still refers to
                // this executor.
                final ExecutorService executor = appDataExecutor;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // While a request is outstanding this spins every 1 ms until
                            // commitData clears dataRequested. shutdownNow interrupts the sleep,
                            // and the catch below ends the loop.
                            while (!Thread.currentThread().isInterrupted()) {
                                //防止多次回调
                                if (dataRequested) {
                                    // A cancel or end while a request is outstanding must also end
                                    // the loop, or it would keep sleeping and rechecking.
                                    if (printState == 0 || printState == 3) {
                                        //终止死循环
                                        break;
                                    }
                                    Thread.sleep(1);
                                    continue;
                                }
                                if (printState == 0 || printState == 3) {
                                    //终止死循环
                                    break;
                                }
                                synchronized (lock) {
                                    // A request goes out only while four or fewer tasks are
                                    // queued. With five queued, nothing is sent and the loop
                                    // checks again.
                                    if (pageTaskQueue.size() <= 4 && printState != 3) {
                                        Logger.debug(TAG, "needAppData", pageTaskQueue.size() + "");
                                        OnPrintBuffer data = new OnPrintBuffer();
                                        data.index = taskIdGenerator.get();
                                        // Set before the callback so that a commitData made
                                        // synchronously inside the callback clears it afterwards.
                                        // Setting it after the callback would overwrite that clear
                                        // and stall further requests.
                                        dataRequested = true;
                                        // internalCallback forwards OnPrintBuffer unchanged to the
                                        // app callback on this worker thread.
                                        internalCallback.sdkCallback(data);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A newer job may already have put its own executor in the field.
                            if (appDataExecutor == executor) {
                                appDataExecutor = null;
                            }
                        }
                    }
                });
            }


            //出错的任务放回待发送列表，并按序号排序
            @Override
            public synchronized void onError(ArrayList<JobData> commitedJob) {
                // Entries already pending are skipped, as judged by JobData equality. The
                // comparator never returns 0, so it orders entries strictly by ascending index.
                if (commitedJob == null || commitedJob.size() <= 0) return;
                for (JobData commit : commitedJob) {
                    if (!pendingJobs.contains(commit)) {
                        pendingJobs.add(commit);
                        Logger.info(TAG, "need()  onError", "pagePrintTask:" + commit.toString());
                    }
                }
                Collections.sort(pendingJobs, new Comparator<JobData>() {
                    @Override
                    public int compare(JobData o1, JobData o2) {
                        return o1.getIndex() < o2.getIndex() ? -1 : 1;
                    }
                });
            }
        });

        // Runs after setDataCallback so the session has its data callbacks before runJob starts.
        this.startJob();
        final PrintSessionImpl printerBase = (PrintSessionImpl) printer.get();
        Logger.debug(TAG, "waitDataCommitNew", "outputStrem:" + session.outputStream + "    outputStrem2:" + printerBase.outputStream);

        // The session loop occupies the single print thread. If it throws, the executor field is
        // cleared.
        printExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    session.runJob();
                } catch (Exception e) {
                    e.printStackTrace();
                    printExecutor = null;
                    Logger.info(TAG, "waitDataCommitNew#run", "Exception:" + e.getMessage());
                }
                Logger.info(TAG, "waitDataCommitNew#run", "exit print loop");
            }
        });
    }

    /**
     * Older loop on a single thread: it requests pages, takes them from the queue and commits them
     * to the printer itself, with no dataRequested guard, so a request can go out on every pass.
     */
    public void waitDataCommit(final int jobType) {
        this.jobType = jobType;
        Logger.info(TAG, "waitDataCommit", "start waitDataCommit");
        taskIdGenerator.set(1);
        pageTaskQueue.clear();
        if (printExecutor != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        printState = 1;
        lastPrintState = printState;
        printExecutor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
        printExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        //挂起
                        if (printState == 2) {
                            synchronized (lock) {
                                lock.wait();
                            }
                        }
                        Logger.debug(TAG, "startJob", "判断printState：" + printState);
                        if (printState == 0 || printState == 3) {
                            //终止死循环
                            break;
                        }
                        synchronized (lock) {
                            if (pageTaskQueue.size() <= 4 && printState != 3) {
                                OnPrintBuffer data = new OnPrintBuffer();
                                data.index = taskIdGenerator.get();
                                internalCallback.sdkCallback(data);
                            }
                        }

                        // Waits at most 2 seconds for a page, then goes round again so that state
                        // changes are rechecked.
                        JobData pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                        if (pagePrintTask == null) {
                            continue;
                        }
                        // Finished tasks are skipped by taking the next one from the queue until
                        // an unfinished task is found.
                        while (true) {
                            if (pagePrintTask.isFinish()) {
                                pagePrintTask = pageTaskQueue.poll(2, TimeUnit.SECONDS);
                            } else {
                                //提交数据
                                printer.get().commitData(pagePrintTask, "", "");
                                Logger.info(TAG, "execute", "commitData finish    pagePrintTask.isFinish():" + pagePrintTask.isFinish() + "taskSize:" + pageTaskQueue.size());
                                if (!pagePrintTask.isFinish()) {
                                    pageTaskQueue.addFirst(pagePrintTask);
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including the interrupt from shutdownNow, ends the loop and
                    // clears the executor field.
                    printExecutor = null;
                }
                Logger.info(TAG, "waitDataCommit#run", "exit print loop");
            }
        });
    }

    /**
     * Returns true without contacting the printer when there is no printer or a cancel is already
     * in progress. Otherwise it returns the printer's result, which is false if cancelJob threw.
     */
    public boolean cancelPrint() {
        Logger.info(TAG, "cancelPrint", "begin：");
        lastPrintState = 3;
        if (printer == null || printState == 3) {
            return true;
        }
        // State 3 during cancelJob stops the workers from requesting or sending more pages.
        // finally returns the state to 0 whether or not the cancel succeeded.
        printState = 3;
        boolean cancelJob = false;
        try {
            cancelJob = printer.get().cancelJob(outputStream, inputStream);
        } catch (JCPrinter.PrinterException e) {
            Logger.info("JCPrinter", "cancelPrint", e);
        } finally {
            printState = 0;
        }
        synchronized (lock) {
            // Wakes a waitDataCommit loop paused on lock so it sees the new state and exits.
            lock.notify();
        }
        if (printExecutor != null) {
            if (appDataExecutor != null) {
                appDataExecutor.shutdownNow();
            }
            printExecutor.shutdownNow();
            // shutdownNow is repeated on each pass until the executor reports shutdown.
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
                printExecutor.shutdownNow();
            }
        }
        printExecutor = null;
        Logger.info(TAG, "cancelPrint", "end");
        return cancelJob;
    }

    public boolean endPrint() {
        // Ends the job on the printer first, then sets state 3 and stops both executors, returning
        // the printer's result.
        Logger.info(TAG, "endPrint", "begin");
        boolean endJob = printer.get().endJob(outputStream, inputStream);
        printState = 3;
        if (printExecutor != null) {
            printExecutor.shutdownNow();
            while (!printExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        if (appDataExecutor != null) {
            appDataExecutor.shutdownNow();
            while (!appDataExecutor.isShutdown()) {
                SystemClock.sleep(10);
            }
        }
        if (appDataExecutor != null) {
            appDataExecutor = null;
        }
        printExecutor = null;
        return endJob;
    }

    /**
     * 暂停当前打印
     */
    public boolean pausePrint() {
        // Pausing is accepted only from printing (1) or error (4). From pausing (7), it reports
        // OnPrintPauseing(2) and returns true. From any other state, it reports a failed
        // OnPrintPause and returns false.
        Logger.info(TAG, "pausePrint", "begin");

        OnPrintPause onPrintPause = new OnPrintPause(false);
        if (printState != 1 && printState != 4) {
            //状态机状态不正确，返回fasle
            if (internalCallback != null) {
                if (printState == 7) {
                    OnPrintPauseing onPrintPauseing = new OnPrintPauseing(2);
                    internalCallback.sdkCallback(onPrintPauseing);
                    return true;
                } else {
                    internalCallback.sdkCallback(onPrintPause);
                }
            }
            Logger.info(TAG, "pausePrint", "end1");
            return false;
        }
        // State 2 is set before the printer is paused so the workers see it at once. A printer
        // exception is logged and the method still returns true.
        printState = 2;
        try {
            printer.get().pause(inputStream, outputStream);
        } catch (JCPrinter.PrinterException e) {
            Logger.info("JCPrinter", "pausePrint", e);
        }
        Logger.info(TAG, "pausePrint", "end2");
        return true;
    }

    /**
     * 继续当前打印
     */
    public void resumePrint() {
        // Resumes only from paused (2). In any other state it reports a failed OnPrintResume and
        // returns without touching the printer.
        Logger.info(TAG, "resumePrint", "begin");
        OnPrintResume onPrintResume = new OnPrintResume(false);
        if (printState != 2 || printState == 7) {
            internalCallback.sdkCallback(onPrintResume);
            Logger.info(TAG, "resumePrint", "end");
            return;
        }
        printState = 1;
        lastPrintState = printState;
        printer.get().resume(inputStream, outputStream);
        // Wakes the waitDataCommit loop that is waiting on lock while paused. notify wakes a
        // single waiting thread.
        synchronized (lock) {
            lock.notify();
        }
        Logger.info(TAG, "resumePrint", "end");
    }

}
