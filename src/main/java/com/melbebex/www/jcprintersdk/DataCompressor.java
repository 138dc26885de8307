package com.melbebex.www.jcprintersdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 部分打印（差分）：与上一页同尺寸时只发变化的行。
 */
public final class DataCompressor {
    private DataCompressor() {
    }

    /** data 中的帧数（每帧 55 55 cmd len … 共 len + 7 字节） */
    public static int countSegments(byte[] data) {
        int count = 0;
        for (int i = 0; i + 3 < data.length; i += (data[i + 3] & 0xff) + 7) {
            count++;
        }
        return count;
    }

    /**
     * 比较 data 与 previous，把变化的行按 packetSize 行一组编成差分行（每组一块，块内多帧）。
     * 只对单色页差分；变化的包数超过 diffLimit 或 maxPacketSize 时整页发送更省，返回 null。
     * 成功时 data.diffIndex 记下差分包总数。
     */
    public static PageData.PageLine[] diffPages(PageData data, PageData previous, int colorMode, int diffLimit, int maxPacketSize, int packetSize) {
        if (colorMode != 0 || data.rows == null || previous.rows == null) {
            return null;
        }
        boolean[] changed = new boolean[data.pageHeight];
        for (int r = 0; r < changed.length; r++) {
            changed[r] = !java.util.Arrays.equals(data.rows[r], previous.rows[r]);
        }
        List<PageData.PageLine> lines = new ArrayList<>();
        int total = 0;
        for (int start = 0; start < data.pageHeight; start += packetSize) {
            List<byte[]> frames = PageData.encodeRows(data.rows, start, Math.min(data.pageHeight, start + packetSize), changed);
            if (frames.isEmpty()) {
                continue;
            }
            java.io.ByteArrayOutputStream chunk = new java.io.ByteArrayOutputStream();
            for (byte[] frame : frames) {
                chunk.write(frame, 0, frame.length);
            }
            lines.add(new PageData.PageLine(new PageData.PageChunk[]{new PageData.PageChunk(chunk.toByteArray())}, frames.size()));
            total += frames.size();
        }
        if (total > Math.min(diffLimit, maxPacketSize)) {
            return null;
        }
        data.diffIndex = total;
        return lines.toArray(new PageData.PageLine[0]);
    }
}
