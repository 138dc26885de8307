package com.caldanix.workbench

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.SystemClock
import com.melbebex.www.jcprintersdk.data.DataSend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.PrinterStandIn
import standin.ShadowPrinterAdapter
import java.time.Duration
import java.util.UUID

/** An adapter that refuses to start a discovery. */
@Implements(BluetoothAdapter::class)
class RefusingAdapter : ShadowPrinterAdapter() {
    @Implementation
    override fun startDiscovery() = false
}

/** Init, the paired list, scanning, connecting and the printer's label type. */
@RunWith(RobolectricTestRunner::class)
class PrinterConnectionTest {
    private val printer = mapOf("name" to PrinterStandIn.NAME, "address" to PrinterStandIn.ADDRESS, "bonded" to true)
    private var dart: DartSide? = null

    /**
     * Stores the new DartSide in the dart field so that disconnect can reach it after the test.
     */
    private fun start(grant: Boolean = true) = DartSide.start(grant).also { dart = it }

    private fun connect(dart: DartSide) =
        dart.call("connect", mapOf("address" to PrinterStandIn.ADDRESS)).value as Map<*, *>

    /**
     * Keeps the arrival order, so index 0 is the first event of that type.
     */
    private fun events(dart: DartSide, type: String) = dart.events.map { it as Map<*, *> }.filter { it["type"] == type }

    @After
    fun disconnect() {
        // Runs after every test; a test that never called start leaves dart null, and the call is
        // skipped.
        dart?.call("disconnect")
    }

    @Test
    fun initLoadsTheSdk() {
        assertEquals(mapOf("ok" to true, "error" to ""), start().call("init").value)
    }

    @Test
    fun bondedDevicesListThePairedPrinter() {
        assertEquals(listOf(printer), start().call("bondedDevices").value)
    }

    @Test
    fun bondedDevicesAreEmptyWithoutPermission() {
        assertEquals(emptyList<Any>(), start(grant = false).call("bondedDevices").value)
    }

    @Test
    fun scanFindsThePrinterThenFinishes() {
        val dart = start()
        assertEquals(true, dart.call("startScan").value)
        assertTrue(dart.idleUntil(3000) { events(dart, "scanFinish").isNotEmpty() })
        assertEquals(listOf(mapOf("type" to "scanDevice") + printer), events(dart, "scanDevice"))
    }

    @Test
    fun stopScanEndsTheScanWithoutFinish() {
        val dart = start()
        val started = SystemClock.uptimeMillis()
        dart.call("startScan")
        assertEquals(true, dart.call("stopScan").value)
        // The condition never holds, so this waits out the whole limit and gives a late scanFinish
        // time to show.
        dart.idleUntil(1000) { false }
        assertTrue(events(dart, "scanFinish").isEmpty())

        // A new scan started just before the stopped one's 15 s timeout is not ended by it.
        val looper = shadowOf(Looper.getMainLooper())
        // Idles to 50 ms before the stopped scan's 15 s mark. For example, with started = 100 and
        // a current time of 1200, this idles 13850 ms, reaching uptime 15050.
        looper.idleFor(Duration.ofMillis(started + 14_950 - SystemClock.uptimeMillis()))
        dart.send("startScan")
        looper.idleFor(Duration.ofMillis(100))
        // 100 ms later the old timeout has passed, and the new scan must still be running.
        assertTrue(events(dart, "scanFinish").isEmpty())
        // The new scan still ends, with exactly one scanFinish of its own.
        assertTrue(dart.idleUntil(1000) { events(dart, "scanFinish").size == 1 })
    }

    @Test
    @Config(shadows = [RefusingAdapter::class])
    fun aScanTheAdapterRefusesFails() {
        assertEquals(false, start().call("startScan").value)
    }

    @Test
    fun connectAndDisconnect() {
        val dart = start()
        assertEquals(mapOf("code" to 0, "message" to "已连接", "log" to ""), connect(dart))
        assertTrue(dart.idleUntil(1000) { events(dart, "connection").isNotEmpty() })
        assertEquals(mapOf("type" to "connection", "connected" to true, "address" to PrinterStandIn.ADDRESS), events(dart, "connection")[0])
        val status = dart.call("status").value as Map<*, *>
        assertEquals(listOf(true, PrinterStandIn.ADDRESS, PrinterStandIn.NAME), listOf(status["connected"], status["address"], status["deviceName"]))

        assertEquals(true, dart.call("disconnect").value)
        assertTrue(dart.idleUntil(1000) { events(dart, "connection").size == 2 })
        assertEquals(false, events(dart, "connection")[1]["connected"])
        assertEquals(false, (dart.call("status").value as Map<*, *>)["connected"])
    }

    @Test
    fun connectNeedsAnAddressThatAnswers() {
        val dart = start()
        assertEquals("bad_args", dart.call("connect").code)
        // No device answers at this address, so the reply carries code -1.
        val reply = dart.call("connect", mapOf("address" to "02:00:00:00:00:99")).value as Map<*, *>
        assertEquals(-1, reply["code"])
        // The message doubles as the assertion text, so a failure shows what the plug-in said.
        assertTrue(reply["message"] as String, (reply["message"] as String).startsWith("蓝牙连接失败（系统层）"))
        // A string that is not in address form also gives code -1.
        assertEquals(-1, (dart.call("connect", mapOf("address" to "LP58")).value as Map<*, *>)["code"])
        assertEquals(false, (dart.call("status").value as Map<*, *>)["connected"])
    }

    @Test
    fun aPrinterHeldByAnotherPhoneIsBusy() {
        val dart = start()
        // A second socket on the standard serial-port UUID sends CMD_CONNECT first and becomes the
        // printer's owner.
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PrinterStandIn.ADDRESS)
            .createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        other.connect()
        DataSend.request(other.outputStream, other.inputStream, DataSend.CMD_CONNECT)
        val reply = connect(dart)
        assertEquals(listOf(-2, "打印机忙碌：请断开其他已连接的设备后重试"), listOf(reply["code"], reply["message"]))
        // Once that socket closes, the printer accepts the plug-in's own connect.
        other.close()
        assertEquals(0, connect(dart)["code"])
    }

    @Test
    fun aLostLinkShowsAsDisconnected() {
        val dart = start()
        connect(dart)
        // This drops every link at once. status turns false without waiting, and a connected=false
        // event follows.
        PrinterStandIn.get().powerOff()
        assertEquals(false, (dart.call("status").value as Map<*, *>)["connected"])
        assertTrue(dart.idleUntil(1000) { events(dart, "connection").lastOrNull()?.get("connected") == false })
    }

    @Test
    fun machineLabelTypeIsReadAndWrittenOnThePrinter() {
        val dart = start()
        // Without a connection the call answers with code -4.
        assertEquals(-4, (dart.call("machineLabelType").value as Map<*, *>)["code"])
        connect(dart)
        // The printer starts with label type 1.
        assertEquals(mapOf("ok" to true, "value" to 1, "code" to 0, "error" to ""), dart.call("machineLabelType").value)
        assertEquals(mapOf("ok" to true, "value" to 3, "code" to 0, "error" to ""), dart.call("setMachineLabelType", mapOf("labelType" to 3)).value)
        assertEquals(3, (dart.call("machineLabelType").value as Map<*, *>)["value"])
        // Zero is refused with bad_args, an error reply rather than a value.
        assertEquals("bad_args", dart.call("setMachineLabelType", mapOf("labelType" to 0)).code)
        // 256 gets past the bad_args check and comes back as a value map, but with ok false.
        assertFalse((dart.call("setMachineLabelType", mapOf("labelType" to 256)).value as Map<*, *>)["ok"] as Boolean)
    }
}
