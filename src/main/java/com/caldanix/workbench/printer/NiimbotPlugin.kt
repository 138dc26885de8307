/*
 * Bridges Flutter method and event channels to a label printer driver, a Bluetooth scanner and
 * several bitmap renderers. Each incoming method is validated on the calling thread, then either
 * answered at once or queued on one background worker that connects, renders or prints. Every
 * reply and event is posted to the main looper, and event delivery depends on the sink that Dart
 * registers through onListen. Print requests converge on a shared job runner that blocks the
 * worker on a latch until the driver's listener reports completion, an error, cancellation or a
 * timeout, then builds one result map.
 */
package com.caldanix.workbench.printer

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Flutter ↔ niimbot 打印插件。
 *
 * 方法通道 `caldanix/printer`（请求-响应）+ 事件通道 `caldanix/printer/events`（扫描设备流、
 * 连接状态、打印进度）。协议细节全部封装在 [NiimbotDriver] / [BtScanner] 内，本类只做
 * Dart 参数与内部类型的适配，以及扫描 / 打印的线程调度。
 */
class NiimbotPlugin private constructor(
    private val app: Application,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Method channel replies and event sink calls are always posted through this main-looper
     * handler, never made directly from the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 单线程：连接 / 渲染 / 打印等任务串行执行
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "caldanix-printer").apply { isDaemon = true }
    }

    /**
     * Scanning and the permission and adapter checks are delegated to this scanner instance, bound
     * to the application context.
     */
    private val scanner = BtScanner(app)

    /**
     * Written by onListen and onCancel and read inside posted runnables, so volatile makes the
     * latest sink visible to them. Null means Dart is not listening, and events are dropped.
     */
    @Volatile
    private var events: EventChannel.EventSink? = null

    init {
        // Registers a static callback on the driver, so the instance created last receives
        // connection changes, which are forwarded as "connection" events.
        NiimbotDriver.onConnectionChanged = { connected, address ->
            emit(mapOf("type" to "connection", "connected" to connected, "address" to address))
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        events = sink
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }

    /** Flutter 侧事件统一封装为 Map，切到主线程投递。 */
    private fun emit(data: Map<String, Any?>) {
        // The sink is read when the posted runnable runs, not when emit is called, so an event
        // emitted just before onCancel is silently dropped.
        mainHandler.post {
            try {
                events?.success(data)
            } catch (t: Throwable) {
                // An exception from the sink is logged and swallowed, so one failed event never
                // stops later ones.
                Log.w(TAG, "事件发送失败", t)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> handleInit(result)
            "status" -> handleStatus(result)
            "bondedDevices" -> handleBonded(result)
            "startScan" -> handleStartScan(result)
            "stopScan" -> {
                // Runs directly on the calling thread rather than on the worker.
                scanner.stopScan(); ok(result, true)
            }
            "connect" -> handleConnect(call, result)
            "disconnect" -> {
                // Disconnect is also called inline, so it is not queued behind a print job.
                NiimbotDriver.disconnect(); ok(result, true)
            }
            "printTest" -> handlePrintTest(call, result)
            "printLabels" -> handlePrintLabels(call, result)
            "renderLabel" -> handleRenderLabel(call, result)
            "renderDoc" -> handleRenderDoc(call, result)        // renderDoc 返回首页 PNG 与页数
            "printDoc" -> handlePrintDoc(call, result)         // printDoc 参数 {doc, paperType, density, copies}
            "printRuler" -> handlePrintRuler(call, result)     // 校验尺寸专用
            "machineLabelType" -> handleReadMachineLabelType(result)   // 读取打印机当前材料类型
            "setMachineLabelType" -> handleSetMachineLabelType(call, result)
            "cancel" -> {
                // Cancel must not go through the worker: while a job runs, the worker is blocked
                // in the latch wait, and a queued cancel would only run after that job had ended.
                NiimbotDriver.cancel(); ok(result, true)
            }
            else -> mainHandler.post { result.notImplemented() }
        }
    }

    private fun handleInit(result: MethodChannel.Result) {
        mainHandler.post {
            // Initialization here runs on the main thread, unlike connect, which initializes on
            // the worker.
            val loaded = initSdk()
            // An empty string stands in for a missing init error, so Dart always receives a string
            // under "error".
            val data = mapOf("ok" to loaded, "error" to (NiimbotDriver.initError ?: ""))
            ok(result, data)
        }
    }

    /** ensureInit with a thrown exception counted as a failed init. */
    private fun initSdk(): Boolean = try {
        // Returns the driver's own success flag; a thrown exception is logged and reported as
        // false.
        NiimbotDriver.ensureInit(app)
    } catch (t: Throwable) {
        Log.e(TAG, "init 异常", t); false
    }

    private fun handleStatus(result: MethodChannel.Result) {
        // Reads every value synchronously on the calling thread and replies through ok, so the
        // answer reflects the state at the time of the call.
        ok(result, mapOf("connected" to NiimbotDriver.isConnected, "address" to NiimbotDriver.connectedAddress, "deviceName" to NiimbotDriver.connectedName, "bluetoothEnabled" to scanner.isBluetoothEnabled, "permissionGranted" to scanner.hasRuntimePermission(), "locationServiceOn" to scanner.isLocationServiceOn, // 展示用默认值：560 点 @200DPI
            "dotWidth" to NiimbotDriver.PRINT_WIDTH_DOTS, "dpi" to NiimbotDriver.DPI,
            // 密度档位 1~5
            "densityMin" to NiimbotDriver.DENSITY_MIN, "densityMax" to NiimbotDriver.DENSITY_MAX, "densityDefault" to NiimbotDriver.DENSITY_DEFAULT,
            // 纸张类型：1=间隙纸（标签），3=连续纸（收据）
            "paperTypes" to listOf(mapOf("value" to NiimbotDriver.PAPER_GAP, "label" to "间隙纸（标签）"), mapOf("value" to NiimbotDriver.PAPER_CONTINUOUS, "label" to "连续纸（收据）"))))
    }

    private fun handleBonded(result: MethodChannel.Result) {
        // Querying bonded devices runs on the worker; any exception turns into an empty list, so
        // Dart never receives an error for this call.
        worker.execute {
            val devices = try {
                scanner.bondedDevices()
            } catch (t: Throwable) {
                Log.e(TAG, "bondedDevices 异常", t); emptyList()
            }
            ok(result, devices)
        }
    }

    private fun handleStartScan(result: MethodChannel.Result) {
        // The scanner's return value becomes the reply. Found devices are sent as "scanDevice"
        // events, with the scanner's map merged after the type key. The end of the scan arrives as
        // a separate "scanFinish" event.
        ok(
            result,
            scanner.startScan({ m ->
                emit(
                    mapOf("type" to "scanDevice") + m
                )
            }, { emit(mapOf("type" to "scanFinish")) }),
        )
    }

    /** connect：先初始化 SDK、做系统层 RFCOMM 探针，再经驱动连接；code 0=成功。 */
    private fun handleConnect(call: MethodCall, result: MethodChannel.Result) {
        val address = call.argument<String>("address")
        // A null, empty or whitespace-only address is rejected before any worker task is queued.
        if (address.isNullOrBlank()) {
            mainHandler.post { result.error("bad_args", "address 不能为空", null) }
            return
        }

        worker.execute {
            // Scanning is stopped before the connection attempt, and this happens on the worker.
            scanner.stopScan()

            // 先用 Application 初始化 SDK，再连接
            val initOk = initSdk()
            // A failed init ends the task with code -1 and the driver's init error, or a fallback
            // text.
            if (!initOk) {
                ok(
                    result,
                    mapOf(
                        "code" to -1,
                        "message" to "打印 SDK 初始化失败：" + (NiimbotDriver.initError ?: "未知原因"),
                    )
                )
                return@execute
            }

            // 先做一次系统层 RFCOMM 探针（标准通道 / 反射 1 号两条路径 + 异常类型/消息），
            // 让 SDK 失败时能给出比「连接失败」更具体的排查线索。
            val probe = probeRfcomm(address)
            // A non-null probe result means neither system-level socket path connected, so the
            // driver is never asked to connect.
            if (probe != null) {
                ok(
                    result,
                    mapOf(
                        "code" to -1,
                        "message" to "蓝牙连接失败（系统层）：$probe",
                        "log" to "探针异常: $probe",
                    )
                )
                return@execute
            }

            val code = NiimbotDriver.connect(address)
            // Logcat is captured only on failure; a successful connect returns an empty log.
            val sdkLog = if (code != 0) captureSdkLogs() else ""
            // Maps the driver's return code to a user message. For example, -2 gives the
            // busy-printer text, and an unlisted code such as 5 gives the generic text with the
            // number in it.
            val message = when (code) {
                0 -> "已连接"
                -1 -> "连接失败：请确认打印机已开机、已在系统蓝牙里配对，且未被其他手机占用"
                -3 -> "不支持的机型"
                -2 -> "打印机忙碌：请断开其他已连接的设备后重试"
                else -> "连接失败（错误码 $code）"
            }
            Log.d(TAG, "connect $address → $code")
            ok(result, mapOf("code" to code, "message" to message, "log" to sdkLog))
        }
    }

    /**
     * 系统层 RFCOMM 数据通道探针。先尝试 SPP 标准 UUID（createInsecureRfcommSocketToServiceRecord），
     * 失败再尝试反射 1 号通道（createRfcommSocket(1)）。
     * 任一路径连通即返回 null；两条都失败时返回两者的失败原因摘要。
     */
    private fun probeRfcomm(address: String): String? {
        // A device without a Bluetooth adapter gets a message back at once, instead of an
        // exception.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return "蓝牙适配器不可用"
        // A malformed address is refused here, before any socket is made.
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (t: IllegalArgumentException) {
            return "${t.javaClass.simpleName}: ${t.message}"
        }

        // Opens the socket, connects and closes it through use, so a successful probe releases the
        // channel before the driver connects. Any throwable, including reflection failures, is
        // returned rather than thrown.
        fun tryConnect(socket: () -> BluetoothSocket): Throwable? {
            return try {
                socket().use { it.connect() }
                null
            } catch (t: Throwable) {
                t
            }
        }

        // Formats an exception as its simple class name followed by its message, with a
        // placeholder when the message is null.
        fun describe(t: Throwable): String = "${t.javaClass.simpleName}: ${t.message ?: "(无消息)"}"

        // If the service-record socket connects, the probe returns null at once and the reflective
        // path is never tried.
        val stdError = tryConnect { device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")) }
            ?: return null
        val std = describe(stdError)
        Log.w(TAG, "RFCOMM 标准通道失败", stdError)

        // The fallback looks up the hidden createRfcommSocket(int) method by reflection and
        // invokes it with channel 1. A missing method or a failed cast also counts as a failure
        // here.
        val reflError = tryConnect { device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket }
            ?: return null
        val refl = describe(reflError)
        Log.w(TAG, "RFCOMM 反射通道失败", reflError)

        // Only reached when both paths failed; the summary joins the two exception descriptions.
        return "标准通道: $std；反射通道: $refl"
    }

    /** 抓取最近的打印 SDK 相关 logcat 片段。 */
    private fun captureSdkLogs(): String = try {
        // With -d, logcat dumps its buffer and exits, and -t 500 limits the dump to the last 500
        // lines. Stderr is merged into stdout.
        val process = ProcessBuilder("logcat", "-d", "-t", "500")
            .redirectErrorStream(true)
            .start()
        val text = process.inputStream.bufferedReader().readText()
        // The output is read to the end before waitFor, so the process cannot stall on a full pipe
        // while we wait.
        process.waitFor()
        // Keeps only lines containing one of the listed tag substrings, then the last 14 of those,
        // and cuts the joined text to 1500 characters. Any failure yields an empty string.
        text.lineSequence()
            .filter { it.contains("JcConnHelper") || it.contains("JCPrinter") || it.contains("BluetoothDeviceAttribut") || it.contains("PrintSDK") }
            .toList()
            .takeLast(14)
            .joinToString("\n")
            .take(1500)
    } catch (t: Throwable) {
        Log.w(TAG, "抓取 SDK 日志失败", t); ""
    }

    /**
     * printTest：测试页在 worker 线程渲染后打印。
     */
    private fun handlePrintTest(call: MethodCall, result: MethodChannel.Result) {
        // Test pages default to continuous paper, unlike labels, which default to gap paper.
        val paperType = call.argument<Int>("paperType") ?: NiimbotDriver.PAPER_CONTINUOUS
        val density = (call.argument<Int>("density") ?: NiimbotDriver.DENSITY_DEFAULT).coerceIn(NiimbotDriver.DENSITY_MIN, NiimbotDriver.DENSITY_MAX)
        val copies = (call.argument<Int>("copies") ?: 1).coerceAtLeast(1)
        // The page count is clamped, so 0 becomes 1 and 80 becomes 50.
        val pages = (call.argument<Int>("pages") ?: 1).coerceIn(1, 50)
        val fixedHeightMm = (call.argument<Double>("fixedHeightMm") ?: 0.0).toFloat()
        val widthMm = (call.argument<Double>("widthMm") ?: 70.0).toFloat()
        // The connection is checked on the calling thread before anything is queued. If it drops
        // later, that shows up as a print error.
        if (!NiimbotDriver.isConnected) {
            mainHandler.post { result.error("not_connected", "打印机未连接", null) }
            return
        }
        // 同一张测试页重复 pages 页；copies→份数
        runPrintJob(result, copies, density, paperType, "printTest", mapOf("kind" to "test")) {
            // Rendering happens inside the job runner's lambda, so it runs on the worker and its
            // exceptions become print_failed.
            val bitmap = TestPageRenderer.build(
                TestPageRenderer.Spec(
                    deviceName = NiimbotDriver.connectedName ?: "",
                    address = NiimbotDriver.connectedAddress ?: "",
                    paperType = paperType, density = density, widthMm = widthMm,
                    fixedHeightMm = fixedHeightMm,
                ),
            )
            // The same bitmap is rendered once and repeated. For example, pages = 3 gives a list
            // with three references to one image.
            List(pages) { bitmap }
        }
    }

    /**
     * renderLabel：标签实时预览——worker 线程渲染为 PNG 字节返回。**不依赖蓝牙连接**。
     */
    @Suppress("UNCHECKED_CAST")
    private fun handleRenderLabel(call: MethodCall, result: MethodChannel.Result) {
        val labelMap = call.argument<Map<String, Any?>>("label")
        if (labelMap == null) {
            mainHandler.post { result.error("bad_args", "label 不能为空", null) }
            return
        }
        // The spec is parsed on the calling thread; only building and PNG encoding run on the
        // worker.
        val spec = LabelRenderer.fromMap(labelMap)
        worker.execute {
            try {
                // Width and height in pixels come from the built bitmap, while the millimetre size
                // comes back from the parsed spec.
                val bmp = LabelRenderer.build(spec)
                ok(
                    result, mapOf(
                        "ok" to true,
                        "png" to LabelRenderer.toPng(bmp),
                        "widthPx" to bmp.width,
                        "heightPx" to bmp.height,
                        "widthMm" to spec.widthMm,
                        "heightMm" to spec.heightMm,
                    )
                )
            } catch (t: Throwable) {
                Log.e(TAG, "renderLabel 异常", t)
                mainHandler.post { result.error("render_failed", t.message ?: "渲染失败", null) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun handlePrintLabels(call: MethodCall, result: MethodChannel.Result) {
        // Entries that are not maps, or that the parser maps to null, are dropped silently. The
        // request is rejected only when nothing is left.
        val list = (call.argument<List<Any?>>("labels") ?: emptyList())
            .mapNotNull { it as? Map<String, Any?> }
            .mapNotNull { LabelRenderer.fromMap(it) }
        if (list.isEmpty()) {
            mainHandler.post { result.error("bad_args", "没有要打印的价签", null) }
            return
        }
        val paperType = call.argument<Int>("paperType") ?: NiimbotDriver.PAPER_GAP     // 标签默认间隙纸
        val density = (call.argument<Int>("density") ?: NiimbotDriver.DENSITY_DEFAULT).coerceIn(NiimbotDriver.DENSITY_MIN, NiimbotDriver.DENSITY_MAX)
        val copies = (call.argument<Int>("copies") ?: 1).coerceAtLeast(1)
        if (!NiimbotDriver.isConnected) {
            mainHandler.post { result.error("not_connected", "打印机未连接", null) }
            return
        }
        // 所有标签作为同一个打印任务的多页交给 printBitmaps
        runPrintJob(result, copies, density, paperType, "printLabels", mapOf("kind" to "label")) {
            // Every label is rendered as one page of a single job, with copies applied to the
            // whole job by the driver.
            list.map { LabelRenderer.build(it) }
        }
    }

    /**
     * 渲染 + 打印共用执行核心：在 worker 线程生成位图、发 printStart、交给驱动打印并等待结果，
     * 组装含耗时、失败明细与 [extra] 元信息的结果 Map 回传 Dart。
     */
    private fun runPrintJob(
        result: MethodChannel.Result,
        copies: Int, density: Int, paperType: Int, tag: String,
        extra: Map<String, Any?> = emptyMap(),
        buildAll: () -> List<Bitmap>,
    ) {
        worker.execute {
            // Timing starts before rendering, so elapsedMs covers both rendering and printing.
            val t0 = System.currentTimeMillis()
            var bmpCount = 0
            // The latch is counted down by any terminal callback: completion, either error form or
            // cancellation. Progress callbacks never release it.
            val latch = CountDownLatch(1)
            var totalError: Int? = null
            var totalState = 0
            var totalErrorDetail: String? = null
            var totalComplete = false
            try {
                // The builder runs here, so a render exception takes the catch below and never
                // emits printStart.
                val bitmaps = buildAll()
                bmpCount = bitmaps.size
                // An empty page list is answered with an "empty_page" error before anything is
                // sent to the driver.
                if (bitmaps.isEmpty()) {
                    mainHandler.post { result.error("empty_page", "没有可打印的内容", null) }
                    return@execute
                }
                // Announces the page count to Dart before the driver begins.
                emit(mapOf("type" to "printStart", "pages" to bmpCount))

                NiimbotDriver.printBitmaps(
                    bitmaps, copies, density, paperType,
                    object : NiimbotDriver.PrintListener {
                        override fun onProgress(page: Int, total: Int) {
                            emit(mapOf("type" to "printProgress", "page" to page, "total" to total))
                        }

                        override fun onComplete() {
                            totalComplete = true
                            latch.countDown()
                        }

                        override fun onError(errorCode: Int, state: Int) {
                            totalError = errorCode
                            totalState = state
                            latch.countDown()
                        }

                        // The three-argument form also keeps the detail text, which is later
                        // prefixed to the log and appended to the message.
                        override fun onError(errorCode: Int, state: Int, detail: String) {
                            totalError = errorCode
                            totalState = state
                            totalErrorDetail = detail
                            latch.countDown()
                        }

                        override fun onCancelled() {
                            latch.countDown()
                        }
                    },
                )
                // 超时上限，避免无反馈挂起
                latch.await(PRINT_TIMEOUT_SEC, TimeUnit.SECONDS)
            } catch (t: Throwable) {
                // Catches render and driver exceptions, as well as an interrupt during the wait,
                // and answers with print_failed instead of a result map.
                Log.e(TAG, "$tag 异常", t)
                mainHandler.post { result.error("print_failed", t.message ?: "打印异常", null) }
                return@execute
            }
            val elapsed = System.currentTimeMillis() - t0
            // Success requires a completion callback and no recorded error; a wait that ran out
            // without any callback leaves both flags unset.
            val done = totalComplete && totalError == null
            // 失败时附带 SDK 相关日志，便于排查
            val sdkLogs = if (done) "" else captureSdkLogs()
            val status = totalError
            // The extra metadata is merged last, so its keys, such as kind or docType, overwrite
            // any same-named keys in this map.
            val payload = mapOf<String, Any?>(
                "ok" to done,
                "elapsedMs" to elapsed,
                "pages" to bmpCount,
                "copies" to copies,
                "paperType" to paperType,
                "density" to density,
                "code" to (status ?: 0),
                "state" to totalState,
                "log" to listOfNotNull(totalErrorDetail, sdkLogs).joinToString("\n").trim(),
                "message" to when {
                    done -> "打印完成，耗时 $elapsed ms"
                    status != null -> {
                        // The error head is produced from the code and state together, and the
                        // detail, if any, follows after a full-width colon.
                        val head = PrintErrorCodes.describe(status, totalState)
                        totalErrorDetail?.let { "$head：$it" } ?: head
                    }

                    else -> "打印超时（>${PRINT_TIMEOUT_SEC}s），请检查打印机状态"
                },
            ) + extra
            Log.d(TAG, "$tag done: $payload")
            ok(result, payload)
        }
    }

    /**
     * renderDoc：单据实时预览——把单据渲染为分页位图，返回首页 PNG 与 pageCount。**不依赖蓝牙**。
     */
    private fun handleRenderDoc(call: MethodCall, result: MethodChannel.Result) {
        val docMap = call.argument<Map<String, Any?>>("doc")
        // A missing doc map is rejected on the calling thread.
        if (docMap == null) { mainHandler.post { result.error("bad_args", "doc 不能为空", null) }; return }
        val spec = AppPrintRenderer.fromMap(docMap)
        worker.execute {
            try {
                val bitmaps = AppPrintRenderer.build(spec)
                // Only the first page is encoded for preview, while pageCount reports how many
                // pages the render produced.
                val firstBmp = bitmaps.firstOrNull()
                if (firstBmp == null) {
                    mainHandler.post { result.error("empty_page", "单据没有可打印的内容", null) }
                    return@execute
                }
                ok(result, mapOf(
                    "ok" to true,
                    "png" to AppPrintRenderer.toPng(firstBmp),      // 预览只返回首页
                    "pageCount" to bitmaps.size,
                    "widthPx" to firstBmp.width,
                    "heightPx" to firstBmp.height,
                    "widthMm" to spec.layout.widthMm,
                    "heightMm" to (firstBmp.height / NiimbotDriver.DOTS_PER_MM),
                ))
            } catch (t: Throwable) {
                Log.e(TAG, "renderDoc 异常", t)
                mainHandler.post { result.error("render_failed", t.message ?: "渲染失败", null) }
            }
        }
    }

    /**
     * printDoc：单据打印，渲染出的全部页作为一个任务经 [runPrintJob] 打印。
     * 纸型：间隙纸/标签 = 1、连续纸/收据 = 3。
     */
    private fun handlePrintDoc(call: MethodCall, result: MethodChannel.Result) {
        val docMap = call.argument<Map<String, Any?>>("doc")
        if (docMap == null) { mainHandler.post { result.error("bad_args", "doc 不能为空", null) }; return }
        val spec = AppPrintRenderer.fromMap(docMap)
        val paperType = call.argument<Int>("paperType") ?: NiimbotDriver.PAPER_CONTINUOUS     // 单据默认连续纸/收据
        val density = (call.argument<Int>("density") ?: NiimbotDriver.DENSITY_DEFAULT).coerceIn(NiimbotDriver.DENSITY_MIN, NiimbotDriver.DENSITY_MAX)
        // Unlike other jobs, document copies are capped, so 8 becomes 5 and 0 becomes 1.
        val copies = (call.argument<Int>("copies") ?: 1).coerceIn(1, 5)
        if (!NiimbotDriver.isConnected) {
            mainHandler.post { result.error("not_connected", "打印机未连接", null) }
            return
        }
        // The document type from the parsed spec is added to the result map alongside kind.
        runPrintJob(result, copies, density, paperType, "printDoc", mapOf("kind" to "doc", "docType" to spec.docType)) {
            AppPrintRenderer.build(spec)
        }
    }

    /** printRuler：校验尺寸专用——按 widthMm 打印校验尺，用于核对实际出纸尺寸。 */
    private fun handlePrintRuler(call: MethodCall, result: MethodChannel.Result) {
        // The ruler width defaults to 57 mm when Dart omits it.
        val widthMm = (call.argument<Double>("widthMm") ?: 57.0).toFloat()
        val density = (call.argument<Int>("density") ?: NiimbotDriver.DENSITY_DEFAULT).coerceIn(NiimbotDriver.DENSITY_MIN, NiimbotDriver.DENSITY_MAX)
        if (!NiimbotDriver.isConnected) {
            mainHandler.post { result.error("not_connected", "打印机未连接", null) }; return
        }
        // The ruler always prints one copy on continuous paper, whatever the caller passes.
        runPrintJob(result, 1, density, NiimbotDriver.PAPER_CONTINUOUS, "printRuler", mapOf("kind" to "ruler")) {
            listOf(AppPrintRenderer.buildRuler(widthMm))
        }
    }

    /** machineLabelType：读打印机当前材料类型。 */
    private fun handleReadMachineLabelType(result: MethodChannel.Result) {
        // When disconnected, this replies with a normal map using code -4, not a channel error,
        // and never touches the worker.
        if (!NiimbotDriver.isConnected) {
            ok(result, mapOf("ok" to false, "value" to 0, "code" to -4, "error" to "打印机未连接"))
            return
        }
        worker.execute {
            val r = NiimbotDriver.readMachineLabelType()
            ok(result, mapOf(
                "ok" to (r != null && r.code == 0),
                "value" to (r?.value ?: 0),
                "code" to (r?.code ?: NiimbotDriver.CODE_NO_CONTROLLER),
                "error" to (NiimbotDriver.machineError ?: ""),
            ))
        }
    }

    /** setMachineLabelType：写打印机当前材料类型。 */
    private fun handleSetMachineLabelType(call: MethodCall, result: MethodChannel.Result) {
        val value = call.argument<Int>("labelType") ?: 0
        // A missing label type defaults to 0 and, like any negative value, is rejected as
        // bad_args.
        if (value <= 0) { mainHandler.post { result.error("bad_args", "labelType 非法", null) }; return }
        if (!NiimbotDriver.isConnected) {
            ok(result, mapOf("ok" to false, "value" to value, "code" to -4, "error" to "打印机未连接"))
            return
        }
        worker.execute {
            // Unlike the read, the write result is used without a null check, and its value is
            // echoed back.
            val r = NiimbotDriver.writeMachineLabelType(value)
            ok(result, mapOf("ok" to (r.code == 0), "value" to r.value, "code" to r.code, "error" to (NiimbotDriver.machineError ?: "")))
        }
    }

    /** 结果回传统一切到主线程。 */
    private fun ok(result: MethodChannel.Result, payload: Any?) {
        // Any exception from replying is logged, so it does not escape the main-thread runnable.
        mainHandler.post {
            try {
                result.success(payload)
            } catch (t: Throwable) {
                Log.w(TAG, "result.success 失败", t)
            }
        }
    }

    companion object {
        private const val TAG = "NiimbotPlugin"
        private const val CHANNEL = "caldanix/printer"
        private const val EVENTS = "caldanix/printer/events"
        /**
         * Upper bound for the latch wait in each print job; after it passes, the job reports a
         * timeout message.
         */
        private const val PRINT_TIMEOUT_SEC = 120L

        /** 注册方法通道与事件通道。 */
        fun register(messenger: BinaryMessenger, context: Context) {
            // The constructor is private, so this is the only way to create the plugin. Each call
            // makes a new instance, which also takes over the driver's connection callback.
            val plugin = NiimbotPlugin(context.applicationContext as Application, messenger)
            MethodChannel(messenger, CHANNEL).setMethodCallHandler(plugin)
            // The same instance serves both channels, so events from method handlers reach the
            // sink set by this stream handler.
            EventChannel(messenger, EVENTS).setStreamHandler(plugin)
        }
    }

}
