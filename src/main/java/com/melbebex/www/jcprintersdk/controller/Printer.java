/*
 * Reads and sets the printer's label type over the given streams through DataSend.request, which
 * serializes each exchange on its lock. A reply counts as an answer when it exists and is not an
 * error frame. The label type is then the first payload byte, read unsigned.
 */
package com.melbebex.www.jcprintersdk.controller;

import com.melbebex.www.jcprintersdk.data.DataSend;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 连接中的打印机的设置读写：每项都向打印机一问一答，code 0 为成功，-1 为打印机没有应答或拒绝。
 */
public class Printer {
    private final InputStream in;
    private final OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public static class Result {
        public int code;
        public int labelType;

        Result(int code, int labelType) {
            this.code = code;
            this.labelType = labelType;
        }
    }

    /** 打印机当前的纸型 */
    public Result getLabelType() {
        byte[] reply = DataSend.request(out, in, DataSend.CMD_GET_LABEL_TYPE);
        if (!answered(reply)) {
            return new Result(-1, 0);
        }
        return new Result(0, reply[4] & 0xff);
    }

    /** 设置纸型；纸型占一个字节（1–255） */
    public Result setLabelType(int labelType) {
        // Out-of-range values return -1 at once and nothing is sent; for example, 256 would
        // otherwise wrap to 0 in the byte cast.
        if (labelType < 1 || labelType > 255) {
            return new Result(-1, labelType);
        }
        byte[] reply = DataSend.request(out, in, DataSend.CMD_SET_LABEL_TYPE, (byte) labelType);
        return new Result(DataSend.acknowledged(reply) ? 0 : -1, labelType);
    }

    private static boolean answered(byte[] reply) {
        return reply != null && (reply[2] & 0xff) != DataSend.CMD_ERROR;
    }
}
