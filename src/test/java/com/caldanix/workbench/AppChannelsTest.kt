/*
 * Calls the app's channel methods by name through DartSide under Robolectric and checks the
 * replies. Successful calls are checked through value, failures through code and unknown methods
 * through kind. Scan results arrive on DartSide's events list. Each test gets a fresh DartSide
 * from start.
 */
package com.caldanix.workbench

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, status, the renderers and unknown methods, through the channels as the Dart side uses them. */
@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        dart = DartSide.start()
    }

    @Test
    fun startAnswersOnBothChannelsAndStatusShowsNoPrinter() {
        // The event channel is listened to: a scan reports over it.
        assertEquals(true, dart.call("startScan").value)
        // idleUntil reports whether the condition held within its 2000 bound.
        assertTrue(dart.idleUntil(2000) { dart.events.isNotEmpty() })
        dart.call("stopScan")

        val status = dart.call("status").value as Map<*, *>
        // This test makes no connect call, so connected is false.
        assertEquals(false, status["connected"])
        assertEquals(true, status["bluetoothEnabled"])
        assertEquals(true, status["permissionGranted"])
        assertEquals(true, status["locationServiceOn"])
        assertEquals(560, status["dotWidth"])
        assertEquals(200, status["dpi"])
        // Grouped into one list so that a mismatch shows min, max and default together: 1, 5 and
        // 3.
        assertEquals(listOf(1, 5, 3), listOf(status["densityMin"], status["densityMax"], status["densityDefault"]))
        // Only each paper type's value is compared, in order: 1, then 3.
        assertEquals(listOf(1, 3), (status["paperTypes"] as List<*>).map { (it as Map<*, *>)["value"] })
    }

    @Test
    fun renderLabelGivesThePngOfTheLabel() {
        val label = mapOf("name" to "Green tea", "spec" to "500ml", "unit" to "bottle", "price" to "4.50",
            "code" to "6901234567890", "widthMm" to 40, "heightMm" to 30)
        val reply = dart.call("renderLabel", mapOf("label" to label)).value as Map<*, *>
        assertEquals(true, reply["ok"])
        val png = reply["png"] as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // 40 × 30 mm gives 320 × 240 px, 8 px per mm, and the decoded PNG must match that size.
        assertEquals(listOf(320, 240), listOf(bitmap.width, bitmap.height))
        // Millimetres come back as Float (40f) although they were sent as Int, so the list
        // comparison needs the f.
        assertEquals(listOf(320, 240, 40f, 30f), listOf(reply["widthPx"], reply["heightPx"], reply["widthMm"], reply["heightMm"]))
        assertTrue("the label has ink", darkPixels(bitmap) > 0)

        // Without a label key, the call fails with code bad_args instead of returning a value.
        assertEquals("bad_args", dart.call("renderLabel", mapOf("other" to 1)).code)
    }

    @Test
    fun renderDocGivesTheFirstPageAndThePageCount() {
        val doc = mapOf(
            "title" to "Sales order",
            "fields" to listOf(mapOf("key" to "docNo", "group" to "header", "label" to "No."), mapOf("key" to "catalogName"),
                mapOf("key" to "lineAmount"), mapOf("key" to "footer")),
            "header" to mapOf("docNo" to "SO-1"),
            "lines" to (1..40).map { mapOf("catalogName" to "Item $it", "lineAmount" to "$it.00") },
            "layout" to mapOf("widthMm" to 57, "maxPageH" to 100),
        )
        val reply = dart.call("renderDoc", mapOf("doc" to doc)).value as Map<*, *>
        assertEquals(true, reply["ok"])
        assertTrue("40 lines need more than one 100 mm page", (reply["pageCount"] as Int) > 1)
        val png = reply["png"] as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        // 57 mm at the same 8 px per mm gives 456.
        assertEquals(456, bitmap.width)
        // The PNG holds only the first page, and heightPx in the reply is that page's height.
        assertEquals(reply["heightPx"], bitmap.height)

        assertEquals("bad_args", dart.call("renderDoc").code)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method reports kind notImplemented, not an error code.
        assertEquals("notImplemented", dart.call("formatDisk").kind)
    }
}
