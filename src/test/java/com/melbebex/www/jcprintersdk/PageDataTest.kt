package com.melbebex.www.jcprintersdk

import com.melbebex.www.jcprintersdk.data.DataSend
import org.junit.Assert.assertEquals
import org.junit.Test

/** How a raster becomes the row frames that fill the printer's buffer. */
class PageDataTest {
    private fun frame(line: PageData.PageLine, i: Int) = line.chunks[i].data.let { listOf(it[2].toInt() and 0xff, it[5].toInt(), it[6].toInt()) }

    @Test
    fun blankAndRepeatedRowsShareAFrameWithinTheirLine() {
        val ink = byteArrayOf(0x80.toByte(), 0)
        val other = byteArrayOf(0, 1)
        val rows = arrayOf(ByteArray(2), ByteArray(2), ByteArray(2), ink, ink, ink, other)
        val page = PageData.of(rows, 16, 4)
        assertEquals(listOf(16, 7), listOf(page.pageWidth, page.pageHeight))
        assertEquals(2, page.lines.size)
        // Line 1, rows 0-3: three blank rows, then one ink row; its run is cut at the line's end.
        assertEquals(listOf(listOf(DataSend.CMD_BLANK_ROWS, 0, 3), listOf(DataSend.CMD_ROW, 3, 1)), (0..1).map { frame(page.lines[0], it) })
        // Line 2, rows 4-6: two ink rows, then the other row.
        assertEquals(listOf(listOf(DataSend.CMD_ROW, 4, 2), listOf(DataSend.CMD_ROW, 6, 1)), (0..1).map { frame(page.lines[1], it) })
        assertEquals(listOf(2, 2), page.lines.map { it.packetCount })
        assertEquals(-128, page.lines[1].chunks[0].data[7].toInt())

        val all = page.lines.flatMap { line -> line.chunks.map { it.data.toList() } }.flatten().toByteArray()
        assertEquals(4, DataCompressor.countSegments(all))
    }
}
