package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataSend;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页的打印数据。光栅按行打包（每字节 8 点，高位在左），再编成行帧：连续空白行为一帧
 * 「空白行」（起始行、行数），连续相同的行为一帧「行」（起始行、重复数、点阵）。每帧占打印机
 * 缓冲的一个包；lines 按 packetSize 行一组，一组不跨越组界。
 */
public class PageData {
    public int pageWidth;
    public int pageHeight;
    public int pageOption;
    /** 差分时为差分包数；-1 表示没有差分数据 */
    public int diffIndex = -1;
    public int cutType;
    public int rotate;
    /** 碳带用量（毫米）：沿走纸方向的长度，以及旋转 90/270 度时的长度 */
    public int ribbonLength;
    public int rotatedRibbonLength;
    /** 每行的点阵 */
    public byte[][] rows;
    public PageLine[] lines;
    public PageLine[] diffLines;
    /** 整图压缩时的数据块，每块一帧 */
    public byte[][] imageBlocks = new byte[0][];

    public static class PageLine {
        public PageChunk[] chunks;
        public int packetCount;

        public PageLine(PageChunk[] chunks, int packetCount) {
            this.chunks = chunks;
            this.packetCount = packetCount;
        }
    }

    public static class PageChunk {
        public byte[] data;

        public PageChunk(byte[] data) {
            this.data = data;
        }
    }

    public static PageData of(byte[][] rows, int width, int packetSize) {
        PageData page = new PageData();
        page.rows = rows;
        page.pageWidth = width;
        page.pageHeight = rows.length;
        page.ribbonLength = rows.length / 8;
        page.rotatedRibbonLength = width / 8;
        List<PageLine> lines = new ArrayList<>();
        for (int start = 0; start < rows.length; start += packetSize) {
            List<byte[]> frames = encodeRows(rows, start, Math.min(rows.length, start + packetSize), null);
            PageChunk[] chunks = new PageChunk[frames.size()];
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = new PageChunk(frames.get(i));
            }
            lines.add(new PageLine(chunks, chunks.length));
        }
        page.lines = lines.toArray(new PageLine[0]);
        return page;
    }

    /**
     * 把 from..to 行编成行帧。changed 不为空时只编 changed[r] 为真的行（差分）。
     */
    public static List<byte[]> encodeRows(byte[][] rows, int from, int to, boolean[] changed) {
        List<byte[]> frames = new ArrayList<>();
        int r = from;
        while (r < to) {
            if (changed != null && !changed[r]) {
                r++;
                continue;
            }
            boolean blank = isBlank(rows[r]);
            int n = 1;
            while (r + n < to && n < 255 && (changed == null || changed[r + n])
                    && (blank ? isBlank(rows[r + n]) : java.util.Arrays.equals(rows[r], rows[r + n]))) {
                n++;
            }
            if (blank) {
                frames.add(DataSend.frame(DataSend.CMD_BLANK_ROWS, (byte) (r >> 8), (byte) r, (byte) n));
            } else {
                byte[] payload = new byte[rows[r].length + 3];
                payload[0] = (byte) (r >> 8);
                payload[1] = (byte) r;
                payload[2] = (byte) n;
                System.arraycopy(rows[r], 0, payload, 3, rows[r].length);
                frames.add(DataSend.frame(DataSend.CMD_ROW, payload));
            }
            r += n;
        }
        return frames;
    }

    private static boolean isBlank(byte[] row) {
        for (byte b : row) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }
}
