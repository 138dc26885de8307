// The start: runs the app with the Dart side played by DartSide. It reads the file named by
// -Dcalls, one channel call a line (a method name, then its arguments as JSON, none for no
// arguments; blank lines and lines starting with # are skipped), sends each and waits for its
// reply, and prints every reply and every event. Byte arrays in replies (the PNGs) are written to
// the folder named by -Dout (target/example-out by default); copies that the stand-in printer
// prints go to its printed/ subfolder.
package com.caldanix.workbench

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PrinterStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
    private val out = File(System.getProperty("out") ?: "target/example-out")
    private var files = 0

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("name the call file with -Dcalls=FILE"))
        out.mkdirs()
        PrinterStandIn.get().setOutputDir(File(out, "printed"))
        val dart = DartSide.start()
        dart.onEvent = { println("event  ${show(it)}") }
        println("start  MainActivity created; ${PrinterStandIn.NAME} at ${PrinterStandIn.ADDRESS}")
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue())
            println("call   $line")
            val reply = dart.call(method, arguments)
            println(when (reply.kind) {
                "success" -> "reply  ${show(reply.value, method)}"
                "error" -> "error  ${reply.code}: ${reply.message}"
                else -> "reply  not implemented"
            })
            dart.idleUntil(300) { false }
        }
        println("printed copies: ${PrinterStandIn.get().printedCopies()}")
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun show(value: Any?, method: String = "event"): String = when (value) {
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value, method)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it, method) }
        is ByteArray -> {
            val file = File(out, "%02d-%s.png".format(++files, method))
            file.writeBytes(value)
            "${file.name} (${value.size} bytes)"
        }
        is String -> "\"$value\""
        else -> value.toString()
    }
}
