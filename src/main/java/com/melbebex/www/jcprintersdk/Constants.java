package com.melbebex.www.jcprintersdk;

/**
 * 打印机回包帧头。
 */
public final class Constants {
    private Constants() {
    }

    /** 状态回包：55 55 88 */
    public static final byte[] STATUS_REPLY_HEAD = {0x55, 0x55, (byte) 0x88};
    /** 错误回包：55 55 db */
    public static final byte[] ERROR_REPLY_HEAD = {0x55, 0x55, (byte) 0xdb};
}
