/*
 * Byte helpers for logs and RFID text: unsigned reads and hex strings, spaced lowercase for logs
 * and joined uppercase for EPCs.
 */
package com.melbebex.www.jcprintersdk.util;

public final class ByteUtil {
    private ByteUtil() {
    }

    public static int byte2int(byte b) {
        // For example, byte -1 gives 255.
        return b & 0xff;
    }

    /** 十六进制，字节间以空格分隔 */
    public static String toHexLog(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(String.format("%02x ", b));
        }
        return sb.toString().trim();
    }

    /** RFID EPC 的十六进制大写串 */
    public static String convertRFIDBytesToString(byte[] data) {
        // A null array throws NullPointerException here, unlike in toHexLog. The bytes {0x0a,
        // 0xff} give 0AFF.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
