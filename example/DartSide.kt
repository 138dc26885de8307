// Plays the Dart side of the app for the start (Start.kt) and the tests: it starts MainActivity
// under Robolectric after switching Bluetooth on and granting the permissions as a user would,
// then sends calls over `caldanix/printer` and listens on `caldanix/printer/events` through the
// Flutter stand-in's messenger, keeping the main looper running while it waits.
package com.caldanix.workbench

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class DartSide private constructor(val activity: MainActivity) {

    /** A reply: success with its value, an error with code and message, or not implemented. */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

    private val messenger = activity.flutterEngine.dartExecutor.dartMessenger
    private val channel = MethodChannel(messenger, "caldanix/printer")
    val events = CopyOnWriteArrayList<Any?>()
    var onEvent: (Any?) -> Unit = {}

    init {
        messenger.setMessageHandler(EVENTS) { event, reply ->
            events.add(event)
            onEvent(event)
            reply.reply(null)
        }
        messenger.send(EVENTS, MethodCall("listen", null), null)
    }

    /** Sends a call; the reply lands in the returned holder once the main looper has run it. */
    fun send(method: String, arguments: Any? = null): Array<Reply?> {
        val holder = arrayOfNulls<Reply>(1)
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { holder[0] = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                holder[0] = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { holder[0] = Reply("notImplemented") }
        })
        return holder
    }

    /** Sends a call and waits for its reply. */
    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 150_000): Reply {
        val holder = send(method, arguments)
        check(idleUntil(timeoutMs) { holder[0] != null }) { "no reply to $method within $timeoutMs ms" }
        return holder[0]!!
    }

    /** Runs the main looper, in step with real time, until the condition holds or the time is up. */
    fun idleUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
        }
        return true
    }

    companion object {
        const val EVENTS = "caldanix/printer/events"
        private const val STEP_MS = 5L

        /** Starts the app; with [grant] false the permissions stay denied. */
        fun start(grant: Boolean = true): DartSide {
            BluetoothAdapter.getDefaultAdapter().enable()
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            }
            return DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        }
    }
}
