/*
 * Prints through the channels against PrinterStandIn, whose output folder is a fresh temporary
 * folder, and reads each file there back as one copy's bitmap. Each test connects first and
 * disconnects after. The other tests compare copy counts, progress and ink with what the renderers
 * build directly, or set a fault and check the reply's code, state, message and copy count.
 */
package com.caldanix.workbench

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.caldanix.workbench.printer.AppPrintRenderer
import com.caldanix.workbench.printer.LabelRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PrinterStandIn
import java.io.File

/** Printing through the SDK to the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
class PrintJobTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var dart: DartSide
    private lateinit var printed: File

    @Before
    fun connect() {
        // A new folder per test, so copies from one test are not counted in another.
        printed = folder.newFolder("printed")
        PrinterStandIn.get().setOutputDir(printed)
        dart = DartSide.start()
        // Every test starts connected, and connect must answer with code 0.
        assertEquals(0, (dart.call("connect", mapOf("address" to PrinterStandIn.ADDRESS)).value as Map<*, *>)["code"])
    }

    @After
    fun disconnect() {
        dart.call("disconnect")
    }

    /**
     * Files sort by path name, so copy order follows the file names, and each file is decoded as
     * an image.
     */
    private fun copies() = printed.listFiles()!!.sorted().map { it.readBytes().let { png -> BitmapFactory.decodeByteArray(png, 0, png.size) } }

    /**
     * Events are maps keyed by type; this keeps one kind, in arrival order.
     */
    private fun events(type: String) = dart.events.map { it as Map<*, *> }.filter { it["type"] == type }

    @Test
    fun printTestPrintsEveryCopyOfEveryPage() {
        val reply = dart.call("printTest", mapOf("pages" to 2, "copies" to 2)).value as Map<*, *>
        assertEquals(true, reply["ok"])
        assertEquals(listOf(0, 2, 2), listOf(reply["code"], reply["pages"], reply["copies"]))
        assertTrue(reply["message"] as String, (reply["message"] as String).startsWith("打印完成"))
        assertEquals(listOf(mapOf("type" to "printStart", "pages" to 2)), events("printStart"))
        // One progress event per copy: page 1 twice, then page 2 twice.
        assertEquals(listOf(1, 1, 2, 2), events("printProgress").map { it["page"] })
        assertEquals(4, PrinterStandIn.get().printedCopies())
        val copies = copies()
        assertEquals(4, copies.size)
        // Every copy is 560 dots wide, the dotWidth from status, and matches the first copy's ink,
        // so both test pages print alike.
        assertTrue(copies.all { it.width == 560 && sameInk(it, copies[0]) })
        // The 25 mm tear-off blank below the cut line stays blank.
        assertEquals(0, darkPixels(Bitmap.createBitmap(copies[0], 0, copies[0].height - 190, 560, 190)))
    }

    @Test
    fun printNeedsAConnection() {
        dart.call("disconnect")
        // With no connection, the call fails with code not_connected rather than printing.
        assertEquals("not_connected", dart.call("printTest").code)
    }

    @Test
    fun printLabelsPrintsEachLabelAsRendered() {
        val labels = listOf(mapOf("name" to "Oolong", "price" to "6.00", "code" to "A-1"),
            mapOf("name" to "Black tea", "price" to "5.50", "code" to "A-2", "widthMm" to 50))
        val reply = dart.call("printLabels", mapOf("labels" to labels)).value as Map<*, *>
        assertEquals(listOf(true, "label"), listOf(reply["ok"], reply["kind"]))
        val copies = copies()
        assertEquals(2, copies.size)
        // The i-th copy must match the i-th label as LabelRenderer builds it, so the print order
        // is checked too.
        labels.forEachIndexed { i, label -> assertTrue(sameInk(LabelRenderer.build(LabelRenderer.fromMap(label)), copies[i])) }

        assertEquals("bad_args", dart.call("printLabels", mapOf("labels" to emptyList<Any>())).code)
    }

    @Test
    fun printDocPrintsEveryPage() {
        val doc = mapOf("docType" to "delivery", "title" to "Delivery", "fields" to listOf(mapOf("key" to "catalogName")),
            "lines" to (1..40).map { mapOf("catalogName" to "Item $it") }, "layout" to mapOf("maxPageH" to 60))
        // The expected pages come from the renderer itself, so the count and ink checks use its
        // own split at maxPageH 60.
        val pages = AppPrintRenderer.build(AppPrintRenderer.fromMap(doc))
        val reply = dart.call("printDoc", mapOf("doc" to doc)).value as Map<*, *>
        assertEquals(listOf(true, "doc", "delivery", pages.size), listOf(reply["ok"], reply["kind"], reply["docType"], reply["pages"]))
        val copies = copies()
        assertEquals(pages.size, copies.size)
        pages.forEachIndexed { i, page -> assertTrue(sameInk(page, copies[i])) }
    }

    @Test
    fun printRulerPrintsOneRuler() {
        val reply = dart.call("printRuler", mapOf("widthMm" to 57.0)).value as Map<*, *>
        assertEquals(listOf(true, "ruler"), listOf(reply["ok"], reply["kind"]))
        assertTrue(sameInk(AppPrintRenderer.buildRuler(57f), copies().single()))
    }

    @Test
    fun cancelStopsARunningPrint() {
        // send does not wait, and print[0] stays null until the reply arrives. 20 pages × 5 copies
        // make 100 copies in all.
        val print = dart.send("printTest", mapOf("pages" to 20, "copies" to 5))
        assertTrue(dart.idleUntil(30_000) { events("printProgress").isNotEmpty() })
        // Cancel is sent only after a progress event shows that printing has started.
        assertEquals(true, dart.call("cancel").value)
        assertTrue(dart.idleUntil(10_000) { print[0] != null })
        assertFalse((print[0]!!.value as Map<*, *>)["ok"] as Boolean)
        val stopped = PrinterStandIn.get().printedCopies()
        // Idles for the 1000 bound with a condition that never holds, then checks that no copy was
        // added after the reply.
        dart.idleUntil(1000) { false }
        assertEquals(stopped, PrinterStandIn.get().printedCopies())
        // Fewer than 100 means the job stopped before all 20 × 5 copies were printed.
        assertTrue(stopped < 100)
    }

    @Test
    fun aPrinterInErrorRefusesThePrint() {
        // The fault is set before the print, so nothing may reach the printer.
        PrinterStandIn.get().setError(1)
        val reply = dart.call("printTest").value as Map<*, *>
        assertEquals(listOf(false, 1), listOf(reply["ok"], reply["code"]))
        assertTrue(reply["message"] as String, (reply["message"] as String).contains("盒盖打开"))
        assertEquals(0, PrinterStandIn.get().printedCopies())
    }

    @Test
    fun anErrorWhilePrintingEndsThePrint() {
        val print = dart.send("printTest", mapOf("pages" to 20))
        assertTrue(dart.idleUntil(30_000) { events("printProgress").isNotEmpty() })
        // Fault 2 mid-print ends the job with code 2, state 2 and a message naming paper out.
        PrinterStandIn.get().setError(2)
        assertTrue(dart.idleUntil(10_000) { print[0] != null })
        val reply = print[0]!!.value as Map<*, *>
        assertEquals(listOf(false, 2, 2), listOf(reply["ok"], reply["code"], reply["state"]))
        assertTrue(reply["message"] as String, (reply["message"] as String).contains("缺纸"))

        // Clearing the fault lets the next print succeed on the same connection.
        PrinterStandIn.get().setError(0)
        assertEquals(true, (dart.call("printRuler").value as Map<*, *>)["ok"])
    }

    @Test
    fun aFaultWithoutACodeIsReportedAsUnknown() {
        // Fault 40 gets no code of its own in the reply: -1 with an unknown-error message.
        PrinterStandIn.get().setError(40)
        val reply = dart.call("printRuler").value as Map<*, *>
        assertEquals(listOf(false, -1), listOf(reply["ok"], reply["code"]))
        assertTrue(reply["message"] as String, (reply["message"] as String).contains("未知错误"))
    }

    @Test
    fun aStopAtThePrinterPausesThePrint() {
        val print = dart.send("printTest", mapOf("pages" to 20))
        assertTrue(dart.idleUntil(30_000) { events("printProgress").isNotEmpty() })
        // Fault 5 pauses the job instead of ending it, so the state is 1.
        PrinterStandIn.get().setError(5)
        assertTrue(dart.idleUntil(10_000) { print[0] != null })
        val reply = print[0]!!.value as Map<*, *>
        assertEquals(listOf(false, 5, 1), listOf(reply["ok"], reply["code"], reply["state"]))
        val paused = PrinterStandIn.get().printedCopies()
        PrinterStandIn.get().setError(0)
        // After the fault clears, 500 idle passes go by with no new copy, so the paused job does
        // not resume by itself.
        dart.idleUntil(500) { false }
        assertEquals(paused, PrinterStandIn.get().printedCopies())
        // The next print starts while the stopped job's data loop still runs.
        assertEquals(true, (dart.call("printRuler").value as Map<*, *>)["ok"])
    }
}
