/*
 * Finds a byte pattern by plain search: {2, 3} in {1, 2, 3, 2, 3} gives 1.
 */
package com.melbebex.www.jcprintersdk.util;

public final class DataResloveUtil {
    private DataResloveUtil() {
    }

    /** pattern 在 data 中第一次出现的位置；没有（或 data 为空）返回 -1 */
    public static int getByteIndexOf(byte[] data, byte[] pattern) {
        if (data == null) {
            return -1;
        }
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
