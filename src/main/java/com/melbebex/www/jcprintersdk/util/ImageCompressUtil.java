/*
 * Turns RGBA pixels into packed one-bit rows and wraps them as PageData. toRows first decides
 * every dot by the chosen rule, then packs the rows, optionally dropping lone dots. The three
 * generate methods differ only in the rule they pass, and imagePage copies the first line's chunk
 * data into imageBlocks.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.PageData;

/**
 * 像素 → 点阵行，以及整图压缩用的页数据。像素为 RGBA，每点 4 字节。
 */
public final class ImageCompressUtil {
    private ImageCompressUtil() {
    }

    public static final int DOTS_THRESHOLD = 0;
    public static final int DOTS_DITHER = 1;
    /**
     * Any other rule value falls through to the brightness threshold.
     */
    public static final int DOTS_ANY_INK = 2;

    // 4×4 有序抖动阈值
    private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    /**
     * 每行打包为 (width + 7) / 8 字节。THRESHOLD：亮度低于一半出点；DITHER：按 4×4 有序抖动出点，
     * 灰度以点的疏密表现；ANY_INK：任一颜色通道低于一半即出点（黑与红都落在同一打印头上）。
     * deburring 去掉上下左右都没有邻点的孤点。
     */
    public static byte[][] toRows(byte[] rgba, int width, int height, int rule, boolean deburring) {
        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // rgba must hold width × height × 4 bytes. The alpha byte at p + 3 is never read.
                int p = (y * width + x) * 4;
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                // Brightness is weighted and runs from 0 to 255. Yellow (255, 255, 0) gives 225,
                // so it gets no dot under THRESHOLD but a dot under ANY_INK, since its blue is 0.
                int luminance = (r * 299 + g * 587 + b * 114) / 1000;
                if (rule == DOTS_DITHER) {
                    // Cell b prints when brightness is below 16b + 8. Mid gray 128 therefore
                    // prints in cells 8 to 15, half of each 4×4 block.
                    dots[y][x] = luminance * 16 < BAYER[(y % 4) * 4 + x % 4] * 256 + 128;
                } else if (rule == DOTS_ANY_INK) {
                    dots[y][x] = Math.min(r, Math.min(g, b)) < 128;
                } else {
                    dots[y][x] = luminance < 128;
                }
            }
        }
        byte[][] rows = new byte[height][(width + 7) / 8];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dot = dots[y][x];
                if (dot && deburring) {
                    // Neighbours are read from the dots array before any removal, so dropping one
                    // dot never causes its neighbour to be dropped. Diagonal neighbours do not
                    // count.
                    dot = (x > 0 && dots[y][x - 1]) || (x + 1 < width && dots[y][x + 1])
                            || (y > 0 && dots[y - 1][x]) || (y + 1 < height && dots[y + 1][x]);
                }
                if (dot) {
                    // The leftmost pixel is the high bit: x = 9 sets 0x40 in byte 1.
                    rows[y][x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return rows;
    }

    /** 单色：亮度阈值 */
    public static PageData generateSingleColorPageData(byte[] datas, int width, int height, boolean deburring) {
        return imagePage(toRows(datas, width, height, DOTS_THRESHOLD, deburring), width);
    }

    /** 多阶色：灰度按有序抖动表现 */
    public static PageData generateMultiorderColorPageData(byte[] datas, int width, int height, boolean deburring) {
        return imagePage(toRows(datas, width, height, DOTS_DITHER, deburring), width);
    }

    /** 双色：黑与红都出点 */
    public static PageData generateDoubleColorPageData(byte[] datas, int width, int height, boolean deburring) {
        return imagePage(toRows(datas, width, height, DOTS_ANY_INK, deburring), width);
    }

    private static PageData imagePage(byte[][] rows, int width) {
        PageData page = PageData.of(rows, width, Math.max(1, rows.length));
        if (page.lines.length > 0) {
            PageData.PageChunk[] chunks = page.lines[0].chunks;
            page.imageBlocks = new byte[chunks.length][];
            for (int i = 0; i < chunks.length; i++) {
                page.imageBlocks[i] = chunks[i].data;
            }
        }
        return page;
    }
}
