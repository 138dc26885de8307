/*
 * Builds printer frames and runs request/reply exchanges over the raw streams. request is the one
 * method that both writes and reads, and sendPageSize, printCompressWaitPageNumber and Printer all
 * go through it. The compressed helpers only return frame bytes, cut into 200-byte parts, for
 * callers to write.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Logger;
import com.melbebex.www.jcprintersdk.bean.OnPrintError;
import com.melbebex.www.jcprintersdk.bean.SendPageSizeBean;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印机指令的组帧与收发。一帧为 55 55 cmd len payload x aa aa，x 为 cmd、len 与 payload 的异或；
 * 打印机以 cmd + 1 应答（状态查询以 0x88 应答），无法执行时以 0xdb 帧带故障字节应答。
 * 一问一答都在 sendDataLock 内完成，打印线程与控制指令不会读到对方的回包。
 */
public final class DataSend {
    private DataSend() {
    }

    public static final Object sendDataLock = new Object();

    public static final int CMD_CONNECT = 0xc1;
    public static final int CMD_START = 0x01;
    public static final int CMD_PAGE_SIZE = 0x13;
    public static final int CMD_BLANK_ROWS = 0x84;
    public static final int CMD_ROW = 0x85;
    public static final int CMD_COMPRESSED = 0x8a;
    public static final int CMD_COMPRESSED_IMAGE = 0x8b;
    public static final int CMD_STATUS = 0xa3;
    public static final int CMD_STATUS_REPLY = 0x88;
    public static final int CMD_GET_LABEL_TYPE = 0x41;
    public static final int CMD_SET_LABEL_TYPE = 0x43;
    public static final int CMD_CANCEL = 0xe3;
    public static final int CMD_PAUSE = 0xe5;
    public static final int CMD_RESUME = 0xe7;
    public static final int CMD_END = 0xf3;
    public static final int CMD_ERROR = 0xdb;

    /** 等回包的上限（毫秒） */
    public static final int REPLY_TIMEOUT_MS = 2000;
    /** 看是否已有回包时最多等的毫秒数 */
    public static final int PENDING_WAIT_MS = 10;
    /** 压缩数据分帧时每帧携带的字节数 */
    public static final int COMPRESSED_PART = 200;

    /**
     * The layout is 55 55, cmd, length, payload, checksum, aa aa, so a frame is the payload length
     * plus 7 bytes, and the one-byte length fits payloads up to 255. For example, cmd 0x41 with no
     * payload gives 55 55 41 00 41 aa aa.
     */
    public static byte[] frame(int cmd, byte... payload) {
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x55;
        frame[1] = 0x55;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        int check = cmd ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = payload[i];
            // payload[i] is sign-extended here, but only the low 8 bits reach the frame and XOR
            // keeps them apart from the high bits, so the checksum equals the one for unsigned
            // bytes.
            check ^= payload[i];
        }
        frame[payload.length + 4] = (byte) check;
        frame[payload.length + 5] = (byte) 0xaa;
        frame[payload.length + 6] = (byte) 0xaa;
        return frame;
    }

    /** 打印机应答了且确认执行（非错误帧，首个载荷字节为 1） */
    public static boolean acknowledged(byte[] reply) {
        return reply != null && (reply[2] & 0xff) != CMD_ERROR && reply[4] == 1;
    }

    /** 发一条指令并等它的回包；返回整帧（可能是 0xdb 错误帧），超时或链路出错返回 null */
    public static byte[] request(OutputStream out, InputStream in, int cmd, byte... payload) {
        synchronized (sendDataLock) {
            try {
                byte[] frame = frame(cmd, payload);
                out.write(frame);
                out.flush();
                Logger.d("DataSend", "request", ByteUtil.toHexLog(frame));
                // The expected reply is cmd + 1: 0x41 waits for 0x42 and 0x13 waits for 0x14. Only
                // the status query 0xa3 waits for 0x88.
                return readFrame(in, cmd == CMD_STATUS ? CMD_STATUS_REPLY : cmd + 1);
            } catch (IOException e) {
                Logger.info("DataSend", "request", e);
                return null;
            }
        }
    }

    /** 读到 cmd（或 0xdb）帧为止，途中的其他帧丢弃 */
    private static byte[] readFrame(InputStream in, int cmd) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // waited counts only the 1 ms idle sleeps, so time spent reading bytes does not use up the
        // 2000 limit.
        int waited = 0;
        while (waited < REPLY_TIMEOUT_MS) {
            if (in.available() <= 0) {
                if (!sleep()) {
                    return null;
                }
                waited++;
                continue;
            }
            int b = in.read();
            if (b < 0) {
                return null;
            }
            // 帧以 55 55 开头，之前的字节跳过
            if (buffer.size() < 2 && b != 0x55) {
                buffer.reset();
                continue;
            }
            buffer.write(b);
            byte[] f = buffer.toByteArray();
            // A frame is complete when its length byte plus 7 equals the number of bytes held; for
            // example, a reply with length 1 completes at 8 bytes.
            if (f.length >= 4 && f.length == (f[3] & 0xff) + 7) {
                // The buffer is cleared whether or not the frame matches, so an unrelated frame is
                // dropped and matching starts fresh.
                buffer.reset();
                int got = f[2] & 0xff;
                if ((got == cmd || got == CMD_ERROR) && f[f.length - 1] == (byte) 0xaa && f[f.length - 2] == (byte) 0xaa) {
                    return f;
                }
            }
        }
        return null;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(1);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** 是否已有待读的回包（最多等 PENDING_WAIT_MS） */
    public static boolean waitResponse(InputStream in) throws IOException {
        // Checks available up to 10 times with 1 ms sleeps, then once more. It does not take
        // sendDataLock.
        for (int i = 0; i < PENDING_WAIT_MS; i++) {
            if (in.available() > 0) {
                return true;
            }
            if (!sleep()) {
                return false;
            }
        }
        return in.available() > 0;
    }

    /** 查询打印状态，packetIndex 为要确认的包号；返回状态回包，没有回包返回 null */
    public static byte[] printCompressWaitPageNumber(OutputStream out, InputStream in, int packetIndex) {
        // The packet index is sent big-endian in two bytes, so 300 goes out as 01 2c; bits above
        // 16 are dropped.
        return request(out, in, CMD_STATUS, (byte) (packetIndex >> 8), (byte) packetIndex);
    }

    /** 发页面尺寸；0 成功。打印机以错误帧拒绝时，故障经 callback 报出 */
    public static int sendPageSize(SendPageSizeBean bean, OutputStream out, InputStream in, GlobalCallback callback) {
        // The payload is 13 bytes in this order: height, width, quantity, reserved, pageOption,
        // partSupport, diffIndex, serialNumber. Five fields are 16-bit big-endian and three are
        // single bytes.
        byte[] reply = request(out, in, CMD_PAGE_SIZE,
                (byte) (bean.height >> 8), (byte) bean.height,
                (byte) (bean.width >> 8), (byte) bean.width,
                (byte) (bean.quantity >> 8), (byte) bean.quantity,
                (byte) bean.reserved, (byte) bean.pageOption, (byte) bean.partSupport,
                (byte) (bean.diffIndex >> 8), (byte) bean.diffIndex,
                (byte) (bean.serialNumber >> 8), (byte) bean.serialNumber);
        if (reply == null) {
            return -1;
        }
        if ((reply[2] & 0xff) == CMD_ERROR) {
            int code = DataProcess.getCallBackErrorCode(reply[4]);
            // A fault byte with no mapped code is reported as 65280 (0xff00) rather than 0, and
            // the method still returns -1.
            callback.sdkCallback(new OnPrintError(code == 0 ? 65280 : code));
            return -1;
        }
        return reply[4] == 1 ? 0 : -1;
    }

    /** 压缩后的光栅批次（各行帧 LZO 压缩），按 COMPRESSED_PART 分帧 */
    public static byte[] getCompressCommand(byte[] compressed, int index) {
        return compressedFrames(CMD_COMPRESSED, compressed, index);
    }

    /** 压缩后的整图块批次 */
    public static byte[] getCompressImage(byte[] compressed, int index) {
        return compressedFrames(CMD_COMPRESSED_IMAGE, compressed, index);
    }

    // 每帧：批次号（2 字节）、是否最后一帧、数据
    private static byte[] compressedFrames(int cmd, byte[] compressed, int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // The do-while sends at least one frame, so an empty array still yields a single frame
        // with the last flag set.
        do {
            // For example, 450 bytes become parts of 200, 200 and 50, and only the third part has
            // the last flag 1.
            int length = Math.min(COMPRESSED_PART, compressed.length - offset);
            byte[] payload = new byte[length + 3];
            payload[0] = (byte) (index >> 8);
            payload[1] = (byte) index;
            payload[2] = (byte) (offset + length == compressed.length ? 1 : 0);
            System.arraycopy(compressed, offset, payload, 3, length);
            // Each frame is the payload length plus 7, which is the part length plus 10, so the
            // whole frame is copied.
            out.write(frame(cmd, payload), 0, length + 10);
            offset += length;
        } while (offset < compressed.length);
        return out.toByteArray();
    }
}
