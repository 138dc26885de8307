/*
 * Sends printer jobs under packet-credit flow control. Page bitmaps go out as raw lines, as
 * Minilzo-compressed batches, or as differences against the previous page, and each send waits
 * until the printer reports enough free packets. sendPageSize picks whole-page or partial mode
 * from the page height and the diff data that computeDiffData stored, and announces that mode to
 * the printer; sendPrintData then follows it through sendCompressedPage or sendLine. readResponse
 * parses status replies: it refreshes sparePacket, turns page-counter changes into progress
 * reports, advances currentTask through pageQueue, and raises printer errors or a timeout.
 * waitForBuffer, waitIfPaused and isCancelled gate every send on that shared state, and a nonzero
 * extendedProtocol routes polling, progress and time parsing through a reply layout shifted by
 * three bytes.
 */
package com.melbebex.www.jcprintersdk;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melbebex.www.jcprintersdk.bean.OnPrintProgress;
import com.melbebex.www.jcprintersdk.bean.PressBean;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.data.DataProcess;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.ImageCompressUtil;
import com.niimbot.printsdk.minilzo.Minilzo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * V6协议打印逻辑
 */
public class PrinterTaskV6 extends BasePrinterTask {
    //记录前一页数据
    public PageData previousPage;

    //扩展协议，0 表示不支持
    public long extendedProtocol = 0L;
    //是否整页模式
    public boolean wholePageMode = true;

    //压缩打印
    public final void sendCompressedPage(PageData data, long max, boolean diff) {
        // Gathers the page into batches of at most max bytes, each with a packet count the printer
        // uses to reserve buffer space, then compresses the batches and sends them one by one,
        // waiting for an acknowledgement of each.
        ByteArrayOutputStream batchStream = new ByteArrayOutputStream();
        boolean isCompressImg = false;
        List<PressBean> pressList = new ArrayList<>();
        try {
            // In image-compression mode data.imageBlocks are batched; otherwise the line chunks
            // are. For example, max 100 and blocks of 40, 40 and 40 give a first batch of 80 bytes
            // counted 2 and a final batch of 40 bytes counted 1.
            if (settings.supportImageCompress.charAt(0) == '1' && data.imageBlocks.length != 0) {
                int num = 0;
                for (int k = 0, len = 0; k < data.imageBlocks.length; k++) {
                    byte[] dataBytes = data.imageBlocks[k];
                    // Adding this block would pass max, so the bytes gathered so far are flushed
                    // as one batch before the block opens a new one.
                    if (len + dataBytes.length > max) {
                        //写入压缩包
                        PressBean batch = new PressBean();
                        batch.data = batchStream.toByteArray();
                        // The packet count is capped at maxPacketSize, so waitForBuffer is never
                        // asked for more free packets than that limit.
                        batch.number = Math.min(maxPacketSize, num);
                        pressList.add(batch);

                        batchStream.close();
                        batchStream = new ByteArrayOutputStream();
                        len = 0;
                        num = 0;
                    }

                    batchStream.write(dataBytes);
                    len += dataBytes.length;
                    num++;

                    // The last block always closes the open batch, so no bytes stay behind in
                    // batchStream.
                    if (k == data.imageBlocks.length - 1) {
                        PressBean batch = new PressBean();
                        batch.data = batchStream.toByteArray();
                        batch.number = Math.min(maxPacketSize, num);

                        pressList.add(batch);
                        batchStream = new ByteArrayOutputStream();
                    }
                }

                isCompressImg = true;
            } else {
                // Without image compression, whole lines are batched chunk by chunk, or only the
                // diff lines when diff is true.
                PageData.PageLine[] lines = data.lines;

                //判断是否需要差分处理
                if (diff) {
                    lines = data.diffLines;
                }

                for (int i = 0, len = 0, k = 0; i < lines.length; i++) {
                    PageData.PageLine line = lines[i];
                    for (int j = 0; j < line.chunks.length; j++) {
                        PageData.PageChunk chunk = line.chunks[j];

                        if (len + chunk.data.length > max) {
                            //写入压缩包
                            PressBean batch = new PressBean();
                            batch.data = batchStream.toByteArray();
                            batch.number = Math.min(maxPacketSize, k);

                            pressList.add(batch);
                            batchStream = new ByteArrayOutputStream();
                            batchStream.write(chunk.data);
                            // In diff mode a chunk may hold several segments, each counted as one
                            // packet; otherwise a chunk counts as one. The chunk that overflowed
                            // starts the new batch with its own size and count.
                            k = diff ? DataCompressor.countSegments(chunk.data) : 1;
                            len = chunk.data.length;
                        } else {
                            batchStream.write(chunk.data);
                            k = diff ? (k + DataCompressor.countSegments(chunk.data)) : (k + 1);

                            len += chunk.data.length;
                        }
                    }

                    if (i == lines.length - 1) {
                        PressBean batch = new PressBean();
                        batch.data = batchStream.toByteArray();
                        batch.number = Math.min(maxPacketSize, k);

                        // Only a batch holding bytes is queued, so a page whose lines carry no
                        // chunks sends nothing.
                        if (batch.data.length > 0) {
                            pressList.add(batch);
                        }
                    }
                }
            }

            batchStream.close();
        } catch (IOException ignored) {
        }

        for (int i = 0; i < pressList.size(); i++) {
            // Each batch is compressed just before it is sent. Its index i goes into the command
            // and is later matched against the packet index echoed in the reply.
            byte[] compress = Minilzo.compress(pressList.get(i).data, pressList.get(i).data.length);
            paused = false;
            // Blocks until the printer reports at least this batch's packet count free. A true
            // result or a cancellation ends the page without sending the remaining batches.
            if(waitForBuffer((int) pressList.get(i).number) || isCancelled()) {
                return;
            }
            waitIfPaused();
            if(isCancelled()) {
                return;
            }
            byte[] command;
            if (isCompressImg) {
                command = DataSend.getCompressImage(compress, i);
            } else {
                command = DataSend.getCompressCommand(compress, i);
            }

            // The allocated buffer starts zero-filled, so tempBytes is the command followed by
            // nine zero bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(9 + command.length);
            byteBuffer.put(command);
            byte[] tempBytes = byteBuffer.array();

            // Holding sendDataLock keeps the write and its reply reads together, so other users of
            // the same lock cannot interleave traffic between them.
            synchronized (DataSend.sendDataLock) {
                // Up to ten write attempts are made per batch. The label lets an acknowledgement
                // leave from inside the polling loop; if all ten attempts pass without one, the
                // loop moves on to the next batch.
                retry:
                for (int attempt = 0; attempt < 10; attempt++) {
                    try {
                        // With no delay the whole command is written at once. Otherwise it goes
                        // out in writeChunkSize pieces with writeDelay between them, and the piece
                        // size defaults to 200 bytes.
                        if (writeDelay == 0) {
                            outputStream.write(tempBytes);

                            Logger.d("ProtocolV6PrinterTask", "sendPress", ByteUtil.toHexLog(tempBytes));
                        } else {
                            if (writeChunkSize == 0) {
                                writeChunkSize = 200;
                            }

                            int writeNumber = (int) Math.ceil((float) tempBytes.length / (float) writeChunkSize);
                            for (int index = 0; index < writeNumber; index++) {
                                int start = index * writeChunkSize;
                                int end = (index + 1) * writeChunkSize;

                                if (end > tempBytes.length) {
                                    end = tempBytes.length;
                                }

                                byte[] sendData = Arrays.copyOfRange(tempBytes, start, end);
                                Logger.i("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + command.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));

                                outputStream.write(sendData);

                                //延时
                                SystemClock.sleep(writeDelay);
                            }
                        }
                    } catch (IOException ignored) {
                    }

                    // Up to fifty replies are read per attempt, with cancellation checks skipped
                    // and pending input read first. A result of 1 moves to the next batch, 2
                    // breaks out to write the batch again, -1 abandons the page, and 0 waits ten
                    // milliseconds and reads again.
                    for (int poll = 0; poll < 50; poll++) {
                        int res = readResponse(true, i, true, true);
                        if (res == 0) {
                            SystemClock.sleep(10);
                        }

                        if (res == 1) {
                            break retry;
                        } else if (res == 2) {
                            break;
                        } else if (res == -1) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendPrintData(PageData data) {
        // Before any send, one status read refreshes sparePacket and the page counters. The task
        // then waits for one free packet and for any pause to end.
        waitForResponse(true);

        //等待可用空间
        waitForBuffer(1);

        //是否暂停等待
        waitIfPaused();

        // 检查是否取消
        if (isCancelled()) {
            return;
        }

        // Modes are tried in a fixed order: image compression first, then wholePageMode as set by
        // sendPageSize, then compression within each mode.
        if (isImageCompressSupported()) {
            // Image compression needs a nonzero batch limit; without one the call fails with
            // PrinterException 1537 and nothing is sent.
            if (settings.maxImageCompress == 0) {
                throw new JCPrinter.PrinterException(1537);
            }

            sendCompressedPage(data, settings.maxImageCompress, false);
            return;
        }

        if (wholePageMode) {
            //整页发送
            //是否压缩打印
            if (isPressEnabled()) {
                if (settings.maxCompress == 0) {
                    throw new JCPrinter.PrinterException(1537);
                }
                sendCompressedPage(data, settings.maxCompress, false);
            } else {
                // pageHeight here counts rows not yet confirmed, while count numbers the lines
                // from 1.
                int pageHeight = data.pageHeight;

                Logger.i("ProtocolV6PrinterTask", "sendPrintData", "pageHeight is " + pageHeight);

                int count = 1;
                PageData.PageLine[] lines = data.lines;
                for (PageData.PageLine line : lines) {
                    // Each line waits for as many free packets as it has chunks before it is
                    // written.
                    paused = false;
                    //等待可用空间
                    waitForBuffer(line.chunks.length);

                    //是否暂停等待
                    waitIfPaused();

                    // 检查是否取消
                    if (isCancelled()) {
                        return;
                    }
                    synchronized (DataSend.sendDataLock) {
                        try {
                            Logger.i("ProtocolV6PrinterTask", "sendPrintData", "生成包数据前： ");

                            // size is the cumulative row count so far. With packetSize 200 and
                            // pageHeight 450, the first two lines get 200 and 400; once confirmed
                            // lines bring pageHeight down to 50, the last line gets the full 450.
                            int size = pageHeight < packetSize ? data.pageHeight : count * packetSize;
                            int i = sendLine(line, size);

                            // sparePacket is lowered locally by packetSize for every line,
                            // whatever the reply, until the next status read replaces it.
                            sparePacket -= packetSize;
                            Logger.i("ProtocolV6PrinterTask", "sendPrintData", "sparePacket is " + sparePacket + " packetsize:" + packetSize + "   maxPacket:" + maxPacketSize);
                            // Only a checkResponse result of 1 lowers the remaining height, and
                            // that height decides when size switches to the full page height.
                            if (i == 1) {
                                pageHeight -= packetSize;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    count++;
                }
            }
        } else {
            //部分打印
            if (isPressEnabled()) {
                //压缩打印
                sendCompressedPage(data, settings.maxCompress, true);
            } else {
                try {
                    // Partial mode sends data.diffLines. totalLine adds up their packetCount
                    // values and is passed to sendLine as a running total.
                    PageData.PageLine[] lines = data.diffLines;
                    int totalLine = 0;
                    for (PageData.PageLine line : lines) {
                        totalLine = totalLine + line.packetCount;
                        Logger.i("ProtocolV6PrinterTask", "sendPrintData", "diffSize is " + totalLine);

                        // Unlike whole-page mode, a true result from waitForBuffer here ends the
                        // page.
                        paused = false;
                        //等待可用空间
                        if (waitForBuffer(line.packetCount) || isCancelled()) {
                            return;
                        }

                        //是否暂停等待
                        waitIfPaused();

                        // 检查是否取消
                        if (isCancelled()) {
                            return;
                        }
                        synchronized (DataSend.sendDataLock) {
                            sendLine(line, totalLine);
                            sparePacket -= packetSize;
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public void sendPageSize(JobData jobData) {
        // Tells the printer the next page's size, copy count and sending mode. sendPrintData
        // relies on the wholePageMode set here, and partial mode depends on diffLines filled by
        // computeDiffData.
        PageData data = (PageData) jobData.pageData;
        int quantity = jobData.quantity;
        // A page at least maxPacketSize tall is announced with quantity 1.
        if (data.pageHeight >= maxPacketSize) {
            quantity = 1;
        }

        // Whole-page mode is forced when stopped is set, the page is too tall for the buffer, or
        // no diff data exists. Only otherwise are just the changed lines sent.
        if (stopped || data.pageHeight >= maxPacketSize || data.diffIndex == -1 || (data.diffLines == null)) {
            wholePageMode = true;
        } else {
            wholePageMode = false;
        }

        synchronized (DataSend.sendDataLock) {
            int partSupport = 0;
            // partSupport stays 0 unless the first image-compression flag is '0'. In that case it
            // becomes 1 for whole-page or 2 for partial sending when the printer supports partial
            // printing.
            if (settings.supportImageCompress.charAt(0) == '0') {
                //部分打印：0 不支持，1 整页发送，2 部分发送
                if (settings.partSupport.charAt(0) == '1') {
                    //支持部分打印
                    if (!wholePageMode) {
                        //部分打印
                        partSupport = 2;
                    } else {
                        partSupport = 1;
                    }
                } else {
                    partSupport = 0;
                }
            }

            // The diff index is sent only in partial mode; whole-page mode sends 0.
            SendPageSizeBean pageSizeBean = new SendPageSizeBean(data.pageHeight, data.pageWidth, quantity, 0, data.pageOption, partSupport, wholePageMode ? 0 : data.diffIndex);
            pageSizeBean.serialNumber = jobData.serialNumber;

            int sendPageSize = DataSend.sendPageSize(pageSizeBean, outputStream, inputStream, callback);
            // Any nonzero result from DataSend.sendPageSize aborts the page with PrinterException
            // 5642.
            if (sendPageSize != 0) {
                throw new JCPrinter.PrinterException(5642);
            }
        }
    }

    //等待唤醒
    public final boolean waitForBuffer(int sendNumber) {
        // Returns true only when the job is cancelled. It returns false once sparePacket covers
        // sendNumber or when stopped was set, and it clears stopped, so that flag ends just one
        // wait.
        while (true) {
            try {
                if (stopped) {
                    stopped = false;
                    return false;
                }
                if (isCancelled()) {
                    return true;
                }

                Logger.i("ProtocolV6PrinterTask", "sendPrintData", "剩余空间 " + sparePacket + "    needPacket:" + sendNumber);
                if (sparePacket >= sendNumber) {
                    return false;
                }

                // When the cached count falls short, a status read refreshes sparePacket before
                // checking again. Failing that, the thread sleeps 100 ms, waits up to 5 ms on
                // lock, sleeps 50 ms more and loops; an interrupt is only logged.
                waitForResponse(true);
                if (sparePacket >= sendNumber) {
                    return false;
                }
                Logger.i("ProtocolV6PrinterTask", "sendPrintData", "空间不足 " + sparePacket);
                Thread.sleep(100);
                synchronized (lock) {
                    lock.wait(5);
                }
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateProgress() {
        // Without the extended protocol the inherited progress logic runs. Otherwise the printer
        // is polled directly for its page counter.
        if (extendedProtocol == 0L) {
            // 不支持扩展协议
            super.updateProgress();
        } else {
            if (currentTask != null) {
                synchronized (DataSend.sendDataLock) {
                    byte[] data = DataSend.printCompressWaitPageNumber(outputStream, inputStream, 0);
                    int statusIndex = DataResloveUtil.getByteIndexOf(data, Constants.STATUS_REPLY_HEAD);
                    if (statusIndex != -1) {
                        try {
                            if (data.length < statusIndex + 6) {
                                return;
                            }

                            // The page counter is big-endian in the bytes at offsets 7 and 8. The
                            // length byte at offset 3 locates the two 0xaa end bytes, which must
                            // match before the counter is used.
                            int page = (data[statusIndex + 7] << 8) + ByteUtil.byte2int(data[statusIndex + 8]);
                            int length = data[statusIndex + 3];
                            if (data[statusIndex + length + 5] == (byte) 0xaa && data[statusIndex + length + 6] == (byte) 0xaa) {
                                if (page != lastPage) {
                                    Logger.d("ProtocolV6PrinterTask", "pauseWaitPage", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(data));

                                    // Every page printed since lastPage gets its own progress
                                    // report, so a jump from 3 to 5 reports two pages and lowers
                                    // totalQuantity by two.
                                    int printedPages = page - lastPage;
                                    lastPage = page;
                                    Logger.d("ProtocolV6PrinterTask", "pauseWaitPage", "   设置lastPage:" + lastPage);
                                    for (int i = 0; i < printedPages; i++) {
                                        currentTask.onPagePrinted();

                                        totalQuantity--;
                                        Logger.d("ProtocolV6PrinterTask", "waitProgress", "pagePrintTask:" + currentTask.toString());

                                        SystemClock.sleep(10);

                                        // In this layout the RFID length byte sits at offset 12,
                                        // with the RFID bytes after it. An empty decoded string
                                        // leaves progress.rfid unset.
                                        OnPrintProgress progress = new OnPrintProgress();
                                        //是否支持rfid打印
                                        if (isRfidEnabled() && length > 11) {
                                            int rfidLength = data[statusIndex + 12];
                                            if (rfidLength > 0 && data.length > statusIndex + 13 + rfidLength) {
                                                byte[] rfidArray = Arrays.copyOfRange(data, statusIndex + 13, statusIndex + 13 + rfidLength);
                                                String rfidString = ByteUtil.convertRFIDBytesToString(rfidArray);
                                                Logger.d("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfidString);
                                                if (!TextUtils.isEmpty(rfidString))
                                                    progress.rfid = rfidString;
                                            }
                                        }

                                        progress.waitTime = resolveTime(data, statusIndex, length);
                                        progress.pageIndex = currentTask.getPageIndex();
                                        progress.quantityIndex = currentTask.getQuantityIndex();
                                        if (isRibbonEnabled()) {
                                            // Pages rotated by 90 or 270 degrees report
                                            // rotatedRibbonLength; all others report ribbonLength.
                                            progress.ribbonUsed = ((PageData) currentTask.pageData).rotate == 90 || ((PageData) currentTask.pageData).rotate == 270 ? ((PageData) currentTask.pageData).rotatedRibbonLength : ((PageData) currentTask.pageData).ribbonLength;
                                        }
                                        reportProgress(progress);

                                        // A finished task is removed from pageQueue, and the next
                                        // queued task, if any, becomes current.
                                        if (currentTask.isFinished()) {
                                            pageQueue.remove(currentTask);
                                            if (pageQueue.size() > 0) {
                                                currentTask = pageQueue.get(0);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                    }
                }
            }
        }
    }

    //是否取消
    public final boolean isCancelled() {
        // A job counts as cancelled when state is 0, 3 or 4, or when totalQuantity has reached 0.
        // Any other state with copies left lets sending continue.
        if (state.get() != 0 && state.get() != 3 && state.get() != 4 && totalQuantity != 0) {
            return false;
        }

        Logger.i("ProtocolV6PrinterTask", "isCancel", "state： " + state.get() + "  totalQuantity:" + totalQuantity);
        return true;
    }

    //是否压缩打印
    public boolean isPressEnabled() {
        // Compression is on whenever the printer reports a positive batch limit.
        return settings.maxCompress > 0;
    }

    //是否支持图片压缩
    public boolean isImageCompressSupported() {
        // Checks that the flag string is not empty before reading its first character.
        return !settings.supportImageCompress.isEmpty() && settings.supportImageCompress.charAt(0) == '1';
    }

    //是否暂停等待
    public final void waitIfPaused() {
        // Waits while status and state both equal 2 and copies remain, polling every 100 ms plus
        // up to 5 ms on lock. status is refreshed from replies in readResponse. paused reads true
        // during the wait and is cleared on return.
        while (status == 2 && state.get() == 2 && totalQuantity != 0) {
            try {
                Thread.sleep(100);
                synchronized (lock) {
                    lock.wait(5);
                }
                paused = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.i("ProtocolV6PrinterTask", "sendPrintData", "暂停等待中： " + state.get());
        }
        paused = false;
    }

    @Override
    public void startJob(GlobalCallback callback, InputStream in, OutputStream out) {
        // Clearing previousPage keeps the first page of a new job from being diffed against the
        // last page of an earlier job.
        previousPage = null;

        try {
            Logger.i("ProtocolV6PrinterTask", "startJob", "maxCompress " + settings.maxCompress + "   ImageCompress:" + settings.maxImageCompress);
        } catch (Exception ignored) {
        }
        super.startJob(callback, in, out);
    }

    @Override
    public void computeDiffData(PageData data) {
        // Diff data is built only when the printer supports partial printing, image compression is
        // off, the page is shorter than maxPacketSize, and a previous page exists with the same
        // width and height.
        try {
            Logger.d("ProtocolV6PrinterTask", "diffData", "partSupport:" + settings.partSupport.charAt(0) + " comparePageData " + previousPage + "   maxPacket:" + maxPacketSize + "  datas.pageHeight:" + data.pageHeight);

            if (settings.partSupport.charAt(0) == '1') {
                if (previousPage != null && (data.pageHeight < maxPacketSize) && settings.supportImageCompress.charAt(0) == '0' && data.pageWidth == previousPage.pageWidth && data.pageHeight == previousPage.pageHeight) {
                    data.diffLines = DataCompressor.diffPages(data, previousPage, colorMode, getDiffLimit(), maxPacketSize, packetSize);

                    Logger.d("ProtocolV6PrinterTask", "diffData", "diffData.size():" + data.diffLines.length);
                }
            }
            // Once the checks above finish without an exception, the current page becomes the
            // comparison base for the next page, whether or not a diff was built.
            previousPage = data;
        } catch (Exception ignored) {
        }
    }

    //发送数据
    public final int sendLine(PageData.PageLine line, int totalLine) throws IOException {
        // Joins all chunks of the line into one buffer, so the line is written and checked as a
        // single unit.
        ByteArrayOutputStream allPacket = new ByteArrayOutputStream();

        for (PageData.PageChunk chunk : line.chunks) {
            allPacket.write(chunk.data);
        }
        Logger.i("ProtocolV6PrinterTask", "sendPrintData", "生成包数据后： ");
        byte[] allData = allPacket.toByteArray();
        Logger.i("DataSend", "writeData", "    allData length:" + allData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(allData)));

        allPacket.close();
        if (writeDelay == 0) {
            outputStream.write(allData);
        } else {
            if (writeChunkSize == 0) {
                writeChunkSize = 200;
            }

            // Writes are split into writeChunkSize pieces. For example, 450 bytes with size 200
            // give ceil(2.25) = 3 writes covering 0-200, 200-400 and 400-450, each followed by
            // writeDelay milliseconds of sleep.
            int writeNumber = (int) Math.ceil((float) allData.length / (float) writeChunkSize);
            for (int index = 0; index < writeNumber; index++) {
                int start = index * writeChunkSize;
                int end = (index + 1) * writeChunkSize;

                if (end > allData.length) {
                    end = allData.length;
                }

                byte[] sendData = Arrays.copyOfRange(allData, start, end);
                Logger.i("DataSend", "writeData", "start:" + start + "  end:" + end + "    sendData. length:" + sendData.length + "     " + String.format("SDK测试-send data %s", ByteUtil.toHexLog(sendData)));

                outputStream.write(sendData);

                //延时
                SystemClock.sleep(writeDelay);
            }
        }

        // The inherited checkResponse receives the running total and the bytes sent; its result is
        // what sendPrintData tests for 1.
        return checkResponse(totalLine, allData);
    }

    //时间
    @Override
    public int resolveTime(byte[] data, int statusIndex, int length) {
        // The wait time is the byte after the RFID data, and the extended layout shifts that block
        // by three bytes. With the extended protocol and an RFID length of 4, the length byte is
        // at offset 15 and the time at offset 20 from statusIndex. A reply too short to hold the
        // time yields 0.
        if (extendedProtocol == 0L) {
            if (length > 8) {
                try {
                    int rfidLength = data[statusIndex + 12];
                    if (length > 9 + rfidLength && data.length > statusIndex + 12 + rfidLength + 1) {
                        Logger.i("ProtocolV6PrinterTask", "resolveTime", "时间：" + data[statusIndex + 12 + rfidLength + 1]);
                        return data[statusIndex + 12 + rfidLength + 1];
                    }
                } catch (Exception ignored) {
                    Logger.i("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
                }
            }
        } else {
            if (length > 11) {
                try {
                    int rfidLength = data[statusIndex + 12 + 3];
                    if (length > 9 + 3 + rfidLength && data.length > statusIndex + 12 + 3 + rfidLength + 1) {
                        Logger.i("ProtocolV6PrinterTask", "resolveTime", "时间：" + data[statusIndex + 12 + 3 + rfidLength + 1]);
                        return data[statusIndex + 12 + 3 + rfidLength + 1];
                    }
                } catch (Exception ignored) {
                    Logger.i("ProtocolV6PrinterTask", "resolveTime", "未解析到时间");
                }
            }
        }

        return 0;
    }

    @Override
    public boolean waitForResponse(boolean isAlways) {
        // Always returns true. With the extended protocol it makes one status query for packet
        // index 0, with cancellation checks and without reading pending input first.
        if (extendedProtocol == 0L) {
            super.waitForResponse(isAlways);
        } else {
            readResponse(true, 0, false, false);
        }
        return true;
    }

    /**
     * Reads one status reply and applies it: free packets, page progress, printer status and
     * errors. It returns -1 on cancellation or a reported error, the retry byte at offset 6 when
     * the echoed packet index matches, and 0 otherwise. extracted skips the cancellation checks,
     * and isResponse first tries input already waiting.
     */
    public int readResponse(boolean isAlways, int packetIndex, boolean extracted, boolean isResponse) {
        byte[] reply = null;

        if (!extracted) {
            if (isCancelled()) {
                return -1;
            }
        }

        Logger.i("ProtocolV6PrinterTask", "waitProgress", "开始发送数据a3");
        if (isResponse) {
            try {
                // Pending bytes become the reply only when DataSend.waitResponse reports data; any
                // failure falls through to an explicit query.
                if (DataSend.waitResponse(inputStream)) {
                    reply = new byte[inputStream.available()];
                    inputStream.read(reply);
                    Logger.i("DataSend", "readData", String.format("SDK测试-receive data %s", ByteUtil.toHexLog(reply)));
                }
            } catch (Exception ignore) {

            }
        }

        if (reply == null) {
            reply = DataSend.printCompressWaitPageNumber(outputStream, inputStream, packetIndex);
        }

        int retryStatus = 0;
        // A missing reply is reported as PrinterException 5632. An all-zero reply counts as empty,
        // five in a row report 5632 and return -1, and any non-empty reply resets the count.
        if (reply == null) {
            reportError(new JCPrinter.PrinterException(5632));
        } else {
            //判断返回数是否为0
            if (Arrays.equals(reply, new byte[reply.length])) {
                emptyCount = emptyCount + 1;
                Logger.i("ProtocolV6PrinterTask", "waitProgress", "emptyCount:" + emptyCount);
                if (emptyCount >= 5) {
                    reportError(new JCPrinter.PrinterException(5632));
                    return -1;
                }
            } else {
                emptyCount = 0;
            }

        }

        if (!extracted) {
            if (isCancelled()) {
                return -1;
            }
        }

        int statusIndex = DataResloveUtil.getByteIndexOf(reply, Constants.STATUS_REPLY_HEAD);

        if (statusIndex != -1) {
            try {
                // The status frame starts with 0x55 0x55 0x88. Its length byte at offset 3 places
                // the two 0xaa end bytes at offsets length+5 and length+6.
                if (reply[statusIndex] == 0x55 && reply[statusIndex + 1] == 0x55 && reply[statusIndex + 2] == (byte) 0x88) {
                    int length = reply[statusIndex + 3];
                    if (reply[statusIndex + length + 5] != (byte) 0xaa || reply[statusIndex + length + 6] != (byte) 0xaa) {
                        // 数据包结尾不正确
                        if (state.get() == 1 && isAlways) {
                            retryCount++;
                        }
                        Logger.i("ProtocolV6PrinterTask", "waitProgress", "包不完整：" + ByteUtil.toHexLog(reply));
                        // An incomplete frame returns 0 so the caller reads again; in state 1 it
                        // still counts toward the timeout.
                        return 0;
                    }

                    if (reply.length >= statusIndex + 8) {
                        // Free packets are big-endian in the bytes at offsets 11 and 12, so 0x01
                        // 0x2c gives 300.
                        sparePacket = ByteUtil.byte2int(reply[statusIndex + 6 + 5]) << 8;
                        sparePacket += ByteUtil.byte2int(reply[statusIndex + 6 + 6]);
                        Logger.i("ProtocolV6PrinterTask", "waitProgress", "sparePacket is " + sparePacket);
                    }
                    int rfidLength = 0;
                    if (reply.length >= statusIndex + 6) {
                        int page = (reply[statusIndex + 7] << 8) + ByteUtil.byte2int(reply[statusIndex + 8]);
                        int statusA = ByteUtil.byte2int(reply[statusIndex + 9]);
                        int statusB = ByteUtil.byte2int(reply[statusIndex + 10]);
                        // A change in either status byte or in the page counter resets retryCount,
                        // so the timeout only grows while nothing changes.
                        if (statusA != lastStatusA) {
                            lastStatusA = statusA;
                            // 状态改变，重置超时计数
                            retryCount = 0;
                        }
                        if (statusB != lastStatusB) {
                            lastStatusB = statusB;
                            // 状态改变，重置超时计数
                            retryCount = 0;
                        }

                        if (page != lastPage) {
                            retryCount = 0;    //打印页改变，重置超时计数
                            Logger.d("ProtocolV6PrinterTask", "waitProgress", "page:" + page + "   lastPage:" + lastPage + " byte：" + ByteUtil.toHexLog(reply));
                            // Each page between lastPage and the reported page yields one progress
                            // report and one decrement of totalQuantity.
                            int printedPages = page - lastPage;
                            lastPage = page;
                            Logger.d("ProtocolV6PrinterTask", "waitProgress", "   设置lastPage:" + lastPage);
                            if (currentTask != null) {
                                for (int i = 0; i < printedPages; i++) {

                                    currentTask.onPagePrinted();
                                    totalQuantity--;
                                    Logger.d("ProtocolV6PrinterTask", "waitProgress", "pagePrintTask:" + currentTask.toString());

                                    SystemClock.sleep(10);
                                    OnPrintProgress progress = new OnPrintProgress();
                                    //是否支持rfid打印
                                    if (isRfidEnabled() && length > 11) {
                                        // In this layout the RFID length is at offset 15 and the
                                        // RFID bytes start at offset 16.
                                        rfidLength = reply[statusIndex + 12 + 3];
                                        if (rfidLength > 0 && reply.length > statusIndex + 16 + rfidLength) {
                                            byte[] rfidArray = Arrays.copyOfRange(reply, statusIndex + 16, statusIndex + 16 + rfidLength);
                                            String rfidString = ByteUtil.convertRFIDBytesToString(rfidArray);
                                            Logger.d("ProtocolV6PrinterTask", "waitProgress", "   rfids:" + rfidString);
                                            if (!TextUtils.isEmpty(rfidString))
                                                progress.rfid = rfidString;
                                        }
                                    }

                                    progress.waitTime = resolveTime(reply, statusIndex, length);
                                    progress.pageIndex = currentTask.getPageIndex();
                                    progress.quantityIndex = currentTask.getQuantityIndex();
                                    if (isRibbonEnabled()) {
                                        progress.ribbonUsed = ((PageData) currentTask.pageData).rotate == 90 || ((PageData) currentTask.pageData).rotate == 270 ? ((PageData) currentTask.pageData).rotatedRibbonLength : ((PageData) currentTask.pageData).ribbonLength;
                                    }
                                    reportProgress(progress);
                                    if (currentTask.isFinished()) {
                                        pageQueue.remove(currentTask);
                                        if (pageQueue.size() > 0) {
                                            currentTask = pageQueue.get(0);
                                        } else {
                                            // With the queue empty, currentTask is cleared under
                                            // lock and set again if the queue holds a task by
                                            // then.
                                            synchronized (lock) {
                                                if (currentTask != null) {
                                                    currentTask = null;
                                                }
                                                if (pageQueue.size() > 0) {
                                                    currentTask = pageQueue.get(0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }


                    }

                    if (reply.length >= statusIndex + 14) {
                        // status at offset 14 is the value that waitIfPaused compares with 2.
                        status = reply[statusIndex + 6 + 8];

                        // handleStatus runs only when the frame is long enough to carry a status
                        // code after any RFID bytes.
                        if(length > 6 + 7 + rfidLength) {
                            // 有携带状态码，处理
                            handleStatus(3, reply, statusIndex, rfidLength);
                        }
                    }

                    if (reply.length >= statusIndex + 13) {
                        // A positive error byte at offset 13 is mapped to a callback code, or to
                        // 65280 when the mapping yields 0. The code is reported and the call
                        // returns -1.
                        byte errorCode = reply[statusIndex + 6 + 7];
                        if (errorCode > 0) {
                            int callBackErrorCode = DataProcess.getCallBackErrorCode(errorCode);
                            reportError(new JCPrinter.PrinterException(callBackErrorCode == 0 ? 65280 : callBackErrorCode));
                            return -1;
                        }
                    }
                }

                //判断当前数据包数的正确性
                byte indexHigh = (byte) (packetIndex / 256);
                // The reply must echo packetIndex in two bytes at offsets 4 and 5; packet 300
                // gives 1 and 44. Only on a match does the byte at offset 6 become the result.
                byte indexLow = (byte) (packetIndex % 256);

                if (reply[statusIndex + 4] == indexHigh && reply[statusIndex + 5] == indexLow) {
                    retryStatus = reply[statusIndex + 6];
                }

            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        // A separate error frame, 0x55 0x55 0xdb, carries its code at offset 4 and is reported the
        // same way, returning -1.
        int errorIndex = DataResloveUtil.getByteIndexOf(reply, Constants.ERROR_REPLY_HEAD);
        if (errorIndex != -1 && reply.length > errorIndex + 4 && reply[errorIndex] == 0x55 && reply[errorIndex + 1] == 0x55) {
            if (reply[errorIndex + 2] == (byte) 0xdb) {
                byte errorCode = reply[errorIndex + 4];
                int callBackErrorCode = DataProcess.getCallBackErrorCode(errorCode);
                reportError(new JCPrinter.PrinterException(callBackErrorCode == 0 ? 65280 : callBackErrorCode));
                return -1;
            }
        }

        // In state 1 with isAlways set, every read counts toward the timeout, and passing
        // timeoutLimit throws PrinterException 5644.
        if (state.get() == 1 && isAlways) {
            retryCount++;
        }

        if (retryCount > timeoutLimit) {
            Logger.i("ProtocolV6PrinterTask", "waitProgressAlways", "超时抛出异常：");
            throw new JCPrinter.PrinterException(5644);
        }

        Logger.d("ProtocolV6PrinterTask", "sendCompressData", "retryStatus:" + retryStatus);

        return retryStatus;
    }

    @Override
    public PageData generatePageData(byte[] datas, int canvasWidth, int canvasHeight, boolean deburring, boolean dithering) {
        // On image-compression printers, ImageCompressUtil builds the page for colorMode 0 or 2, 3
        // or 1, without the dithering flag. Any other colorMode, or no image compression, falls
        // back to the inherited generator.
        if (settings.supportImageCompress.charAt(0) == '1') {
            if (colorMode == 0 || colorMode == 2) {
                //单色
                return ImageCompressUtil.generateSingleColorPageData(datas, canvasWidth, canvasHeight, deburring);
            } else if (colorMode == 3) {
                //多阶色
                return ImageCompressUtil.generateMultiorderColorPageData(datas, canvasWidth, canvasHeight, deburring);
            } else if (colorMode == 1) {
                //双色
                return ImageCompressUtil.generateDoubleColorPageData(datas, canvasWidth, canvasHeight, deburring);
            }
        }
        return super.generatePageData(datas, canvasWidth, canvasHeight, deburring, dithering);
    }
}
