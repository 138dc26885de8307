package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.bean.OnPrintPause;
import com.melbebex.www.jcprintersdk.bean.OnPrintResume;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.ImageCompressUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 打印任务的协议部分：打印机参数、状态轮询、页数据生成，以及开始、取消、结束、暂停、继续指令。
 * 打印机参数取本类的默认值，空闲缓冲以打印机在状态回包里报告的为准。
 */
public abstract class BasePrinterTask extends PrintSessionImpl {

    public static class Settings {
        /** 第 0 位为 '1'：支持整图压缩 */
        public String supportImageCompress = "0";
        /** 第 0 位为 '1'：支持部分打印（差分） */
        public String partSupport = "0";
        /** 压缩打印时每批未压缩数据的上限（字节）；0 为不压缩 */
        public int maxCompress = 8192;
        /** 整图压缩时每批的上限（字节） */
        public int maxImageCompress = 8192;
    }

    public final Settings settings = new Settings();
    /** 打印机缓冲能放下的包数；不低于它的页每次只发一份 */
    public int maxPacketSize = 4096;
    /** 每组（行）的点行数 */
    public int packetSize = 200;
    /** 打印机空闲的缓冲包数 */
    public volatile int sparePacket;
    /** 0 单色，1 双色，3 多阶色 */
    public int colorMode = 0;
    /** 分段写入时每段后的延时（毫秒）与段长；0 为一次写完 */
    public int writeDelay = 0;
    public int writeChunkSize = 0;
    /** 状态、进度都不变的轮询次数上限 */
    public int timeoutLimit = 100;

    public int density;
    public int paperType;
    /** 1 热敏，2 热转印（用碳带） */
    public int printMode;

    public volatile boolean paused;
    public volatile boolean stopped;
    public int status;
    public int emptyCount;
    public int retryCount;
    public int lastStatusA = -1;
    public int lastStatusB = -1;
    public int lastPage;
    private int serial;

    public abstract int readResponse(boolean isAlways, int packetIndex, boolean extracted, boolean isResponse);

    public abstract void sendPageSize(JobData jobData);

    public abstract void sendPrintData(PageData data);

    public abstract void computeDiffData(PageData data);

    public abstract int resolveTime(byte[] data, int statusIndex, int length);

    @Override
    public void startJob(GlobalCallback callback, InputStream in, OutputStream out) {
        emptyCount = 0;
        retryCount = 0;
        lastPage = 0;
        status = 0;
        stopped = false;
        super.startJob(callback, in, out);
    }

    @Override
    public void sendStart() {
        byte[] reply = DataSend.request(outputStream, inputStream, DataSend.CMD_START, (byte) density, (byte) paperType, (byte) printMode);
        if (reply == null) {
            throw new PrinterException(5632);
        }
        if ((reply[2] & 0xff) == DataSend.CMD_ERROR) {
            int code = DataProcess.getCallBackErrorCode(reply[4]);
            throw new PrinterException(code == 0 ? 65280 : code);
        }
    }

    @Override
    public Object generatePageData(int jobType, byte[] images, int width, int height, int marginTop, int marginLeft, int marginBottom, int marginRight, int quantity) {
        return generatePageData(images, width, height, false, false);
    }

    public PageData generatePageData(byte[] datas, int canvasWidth, int canvasHeight, boolean deburring, boolean dithering) {
        int rule = dithering ? ImageCompressUtil.DOTS_DITHER : ImageCompressUtil.DOTS_THRESHOLD;
        return PageData.of(ImageCompressUtil.toRows(datas, canvasWidth, canvasHeight, rule, deburring), canvasWidth, packetSize);
    }

    @Override
    public void commitData(JobData job, String rfid, String templateId) {
        synchronized (lock) {
            if (!pageQueue.contains(job)) {
                pageQueue.add(job);
            }
            if (currentTask == null) {
                currentTask = job;
            }
        }
        PageData page = (PageData) job.pageData;
        job.serialNumber = ++serial;
        computeDiffData(page);
        sendPageSize(job);
        sendPrintData(page);
        // 与 sendPageSize 一致：不低于 maxPacketSize 的页每次一份
        job.onPageSent(page.pageHeight >= maxPacketSize ? 1 : job.quantity);
    }

    public boolean waitForResponse(boolean isAlways) {
        synchronized (DataSend.sendDataLock) {
            readResponse(isAlways, 0, false, true);
        }
        return true;
    }

    @Override
    public void updateProgress() {
        if (currentTask != null) {
            synchronized (DataSend.sendDataLock) {
                readResponse(true, 0, false, false);
            }
        }
    }

    /** 整行发送后等打印机确认收到 totalLine；打印机要求重发（2）时重写 allData，最多 10 次 */
    public int checkResponse(int totalLine, byte[] allData) throws IOException {
        for (int attempt = 0; attempt < 10; attempt++) {
            for (int poll = 0; poll < 50; poll++) {
                int res = readResponse(true, totalLine, true, true);
                if (res == 1 || res == -1) {
                    return res;
                }
                if (res == 2) {
                    break;
                }
            }
            outputStream.write(allData);
        }
        return 0;
    }

    /** 基本布局之后附带的状态码（count 个）只记日志 */
    public void handleStatus(int count, byte[] data, int index, int rfidLength) {
        int from = Math.min(data.length, index + 15 + rfidLength);
        Logger.d("BasePrinterTask", "handleStatus", ByteUtil.toHexLog(Arrays.copyOfRange(data, from, Math.min(data.length, from + count))));
    }

    /** 差分最多发一组的包数，再多就整页发送 */
    public int getDiffLimit() {
        return packetSize;
    }

    /** 当前页要写 RFID */
    public boolean isRfidEnabled() {
        JobData task = currentTask;
        return task != null && task.rfidEpc != null && !task.rfidEpc.isEmpty();
    }

    /** 热转印用碳带 */
    public boolean isRibbonEnabled() {
        return printMode == 2;
    }

    @Override
    public boolean cancelJob(OutputStream out, InputStream in) {
        state.set(3);
        return DataSend.acknowledged(DataSend.request(out, in, DataSend.CMD_CANCEL));
    }

    @Override
    public boolean endJob(OutputStream out, InputStream in) {
        state.set(3);
        return DataSend.acknowledged(DataSend.request(out, in, DataSend.CMD_END));
    }

    @Override
    public void pause(InputStream in, OutputStream out) {
        state.set(2);
        // 暂停后打印机上的页不再作差分的基准
        stopped = true;
        callback.sdkCallback(new OnPrintPause(DataSend.acknowledged(DataSend.request(out, in, DataSend.CMD_PAUSE))));
    }

    @Override
    public void resume(InputStream in, OutputStream out) {
        boolean ok = DataSend.acknowledged(DataSend.request(out, in, DataSend.CMD_RESUME));
        if (ok) {
            state.set(1);
        }
        callback.sdkCallback(new OnPrintResume(ok));
        if (ok) {
            dataCallback.need();
        }
    }
}
