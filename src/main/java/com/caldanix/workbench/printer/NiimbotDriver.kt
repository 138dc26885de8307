/*
 * Wraps a label-printer SDK as one process-wide object. It initializes the SDK on the main thread,
 * connects by Bluetooth MAC address, tracks the link through SDK callbacks, and prints a list of
 * bitmaps page by page. ensureInit must succeed first; until then connect returns ERR_NOT_INIT,
 * printBitmaps reports ERR_NOT_INIT, and cancel and disconnect do nothing to the SDK. Pages are
 * fed lazily from the SDK's buffer-free callback, and job events are reposted to the main thread
 * through mainHandler. Label-type reads and writes reach an internal controller by reflection and
 * record failures in machineError.
 */
package com.caldanix.workbench.printer

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melbebex.www.jcprintersdk.JCPrintApi
import com.melbebex.www.jcprintersdk.callback.Callback
import com.melbebex.www.jcprintersdk.callback.PrintCallback
import com.melbebex.www.jcprintersdk.controller.Printer
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 精臣打印机 SDK 封装：初始化、蓝牙连接、位图打印与纸型读写。
 */
@SuppressLint("MissingPermission")
object NiimbotDriver {

    private const val TAG = "NiimbotDriver"

    // ===== 规格 =====
    /** 打印宽度（点） */
    const val PRINT_WIDTH_DOTS = 560
    /** 每毫米点数 */
    const val DOTS_PER_MM = 8.0f
    /** 分辨率（dpi） */
    const val DPI = 200
    /** setBitmapPrintSize 的 multiple 默认值 */
    const val PRINT_MULTIPLE = 8.0f

    // ===== 打印浓度 =====
    const val DENSITY_DEFAULT = 3
    /**
     * printBitmaps clamps the requested density into this range, so 0 becomes 1 and 7 becomes 5.
     */
    const val DENSITY_MIN = 1
    const val DENSITY_MAX = 5

    // ===== 纸张类型 =====
    const val PAPER_GAP = 1
    /**
     * printBitmaps passes the paper type to startPrintJob unchanged and does not check it against
     * these values.
     */
    const val PAPER_BLACK_MARK = 2
    const val PAPER_CONTINUOUS = 3
    const val PAPER_TRANSPARENT = 4
    /** startPrintJob 的打印模式：热敏 */
    const val MODE_THERMAL = 1

    /** 非主线程调用 ensureInit 时等待主线程初始化的超时 */
    const val INIT_HANDOFF_TIMEOUT_MS = 10000L

    // ===== 错误码 =====
    const val ERR_NOT_INIT = -1001
    /**
     * These negative codes reach PrintListener.onError with state 0; only ERR_NOT_INIT is also
     * returned, by connect.
     */
    const val ERR_NOT_CONNECTED = -1002
    const val ERR_EMPTY_PAGE = -1003
    const val ERR_COMMIT = -1004
    const val ERR_START_JOB = -1005

    // ===== 内部状态 =====
    private var api: JCPrintApi? = null
    /**
     * Serves two roles: it runs SDK initialization when ensureInit is called off the main thread,
     * and it delivers print-job events to the listener on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only by the SDK callbacks and by disconnect, so it can lag the real link; printBitmaps
     * checks isConnected, which queries the SDK, instead.
     */
    @Volatile var connected = false
        private set
    @Volatile var connectedAddress: String? = null
        private set

    /** 设备名（通过系统蓝牙查询，可能为 null） */
    @Volatile var connectedName: String? = null
        private set

    /** 初始化异常时的中文说明（供前端展示） */
    @Volatile var initError: String? = null
        private set

    /**
     * Invoked directly from the SDK callback, not posted through mainHandler.
     */
    @Volatile var onConnectionChanged: ((Boolean, String?) -> Unit)? = null

    private val sdkCallback = object : Callback {
        override fun onConnectSuccess(address: String?, type: Int) {
            connected = true; connectedAddress = address
            // The name comes from the system Bluetooth adapter, not from the SDK, and is null when
            // that lookup fails.
            connectedName = address?.let { nameOf(it) }
            Log.d(TAG, "onConnectSuccess address=$address type=$type")
            onConnectionChanged?.invoke(true, address)
        }
        override fun onDisConnect() {
            connected = false; connectedAddress = null; connectedName = null
            Log.d(TAG, "onDisConnect"); onConnectionChanged?.invoke(false, null)
        }
        // 状态回调不处理
        override fun onCoverStatus(coverStatus: Int) {}
        override fun onElectricityChange(powerLevel: Int) {}
        override fun onPaperStatus(paperStatus: Int) {}
        override fun onRfidReadStatus(rfidReadStatus: Int) {}
        override fun onRibbonRfidReadStatus(ribbonRfidReadStatus: Int) {}
        override fun onRibbonStatus(ribbonStatus: Int) {}
        // Of all the status callbacks, only firmware errors are acted on, and only by logging.
        override fun onFirmErrors() { Log.w(TAG, "固件异常，需要升级") }
    }

    // =========================================================
    // 初始化：initSdk 必须在主线程调用，非主线程会转到主线程执行并等待结果
    // =========================================================

    /** 初始化 SDK；已初始化直接返回 true */
    fun ensureInit(app: Application): Boolean {
        // api is assigned only after initSdk succeeds, so a non-null value means the SDK is ready
        // and no lock is needed.
        api?.let { return true }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 转到主线程初始化，最多等待 INIT_HANDOFF_TIMEOUT_MS
            val latch = CountDownLatch(1)
            // Written on the main thread and read after the wait. If the wait times out, false is
            // returned even though the posted init may still finish; a later call then takes the
            // fast path.
            var result = false
            mainHandler.post {
                // This recursive call now runs on the main thread, so it reaches the synchronized
                // block below.
                result = ensureInit(app)
                latch.countDown()
            }
            latch.await(INIT_HANDOFF_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            return result
        }
        // The second null check inside the lock stops two main-thread callers from both running
        // initSdk.
        synchronized(this) {
            if (api == null) {
                try {
                    val instance = JCPrintApi.getInstance(sdkCallback)
                    val ok = instance.initSdk(app)
                    if (ok) {
                        // On failure api stays null, so the next ensureInit call tries initSdk
                        // again.
                        api = instance
                        Log.d(TAG, "SDK 初始化成功")
                    } else {
                        initError = "initSdk 返回 false（机型初始化被拒：常见为 so 加载失败、CPU 架构或系统版本不满足）"
                        Log.e(TAG, "SDK 初始化失败：$initError")
                    }
                    return ok
                } catch (t: Throwable) {
                    initError = "${t.javaClass.simpleName}: ${t.message}"
                    Log.e(TAG, "SDK 初始化异常", t)
                    return false
                }
            }
        }
        // Reached when api became non-null between the unlocked check and taking the lock.
        return true
    }

    // =========================================================
    // 已连接状态（真实查 SDK）
    // =========================================================

    val isConnected: Boolean get() {
        val printerApi = api ?: return false
        return try {
            // A result of 0 is treated as connected; anything else, or an exception, counts as not
            // connected.
            printerApi.isConnection() == 0
        } catch (t: Throwable) {
            Log.e(TAG, "isConnection 异常", t); false
        }
    }

    // =========================================================
    // 连接（传 MAC 地址）
    // =========================================================

    /** 返回 SDK 的连接结果码；未初始化返回 ERR_NOT_INIT，异常返回 -1 */
    fun connect(address: String): Int {
        // The SDK's code is returned as is; connected, connectedAddress and connectedName change
        // only later, in onConnectSuccess.
        val printerApi = api ?: return ERR_NOT_INIT
        return try {
            printerApi.connectBluetoothPrinter(address)
        } catch (t: Throwable) {
            Log.e(TAG, "连接异常 address=$address", t); -1
        }
    }

    fun disconnect() {
        try {
            api?.close()
        } catch (t: Throwable) {
            Log.e(TAG, "close 异常", t)
        }
        // The fields are cleared even if close throws, so local state always resets.
        connected = false
        connectedAddress = null
        connectedName = null
    }

    // =========================================================
    // 投喂位图并打印
    //   - commitImageData 由 SDK 的 onBufferFree 回调逐页拉取
    //   - width/high 传“毫米”= px/8
    //   - 先画到 opaque 白底，防透明成黑
    // =========================================================

    interface PrintListener {
        fun onProgress(page: Int, total: Int)
        fun onComplete()
        fun onCancelled()
        fun onError(code: Int, state: Int)
        /**
         * The default overload drops the detail and delegates, so an implementer may override only
         * the two-argument form; commit and start-job failures use this form.
         */
        fun onError(code: Int, state: Int, detail: String) =
            onError(code, state)
    }

    /**
     * @param pages    页位图列表，按 onBufferFree 回调逐页 commitImageData 提交。
     * @param copies   每页的份数（至少 1），随每页一起提交；总数量为页数 × 份数。
     */
    fun printBitmaps(
        pages: List<Bitmap>,
        copies: Int,
        density: Int,
        paperType: Int,
        listener: PrintListener
    ) {
        val printerApi = api
            ?: return listener.onError(ERR_NOT_INIT, 0)
        // The checks run in order (SDK, link, pages), and each failure is reported synchronously
        // on the caller's thread.
        if (!isConnected) return listener.onError(ERR_NOT_CONNECTED, 0)
        if (pages.isEmpty()) return listener.onError(ERR_EMPTY_PAGE, 0)
        val total = pages.size
        // A copy count of zero or less is treated as 1.
        val eachCopies = copies.coerceAtLeast(1)
        val commitIndex = AtomicInteger(0)
        val failed = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val safeDensity = density.coerceIn(DENSITY_MIN, DENSITY_MAX)
        // For example, 3 pages with 2 copies each gives a total quantity of 6.
        val totalQuantity = total * eachCopies

        try {
            printerApi.setTotalPrintQuantity(totalQuantity)
            printerApi.startPrintJob(safeDensity, paperType, MODE_THERMAL, object : PrintCallback {
                override fun onBufferFree(pageIndex: Int, remainBufCount: Int) {
                    // 缓冲区空闲时提交下一页
                    if (failed.get() || cancelled.get()) return
                    if (pageIndex > total) return
                    // commitIndex advances only after a successful commit, so each page is
                    // submitted once, in list order.
                    val index = commitIndex.get() // pages 的 0-based 下标
                    if (index >= total) return
                    // The conversion runs on every commit, which may create a new bitmap for each
                    // page.
                    val printable = ensureOpaqueWhite(pages[index])
                    try {
                        // Width and height are given in millimetres as pixels divided by 8. For
                        // example, 560×240 px becomes 70×30 mm, and each page carries eachCopies
                        // copies.
                        printerApi.commitImageData(
                            0,
                            printable,
                            printable.width / DOTS_PER_MM,
                            printable.height / DOTS_PER_MM,
                            eachCopies,
                            0, 0, 0, 0,
                            ""
                        )
                        commitIndex.incrementAndGet()
                        Log.d(TAG, "提交第 ${index + 1}/$total 页 " +
                            "${printable.width}x${printable.height}px")
                    } catch (t: Throwable) {
                        failed.set(true)
                        Log.e(TAG, "commitImageData 异常", t)
                        mainHandler.post {
                            listener.onError(ERR_COMMIT, 0, "提交位图异常: $t")
                        }
                    }
                }

                override fun onProgress(pageIndex: Int, quantityIndex: Int, map: HashMap<String, Any>) {
                    // The SDK's page index is forwarded together with this call's page count.
                    mainHandler.post { listener.onProgress(pageIndex, total) }
                    // Completion is detected when progress reaches page == total and quantity ==
                    // eachCopies. With 3 pages and 2 copies, the job ends at (3, 2); only then is
                    // endPrintJob called and onComplete posted.
                    if (pageIndex == total && quantityIndex == eachCopies) {
                        // 最后一页的最后一份打完后结束任务
                        try { printerApi.endPrintJob() } catch (t: Throwable) {
                            Log.e(TAG, "endPrintJob 异常", t)
                        }
                        mainHandler.post { listener.onComplete() }
                    }
                }

                override fun onCancelJob(success: Boolean) {
                    // Setting the flag stops any further page commits.
                    cancelled.set(true)
                    mainHandler.post { listener.onCancelled() }
                }

                override fun onError(errorCode: Int, printState: Int) {
                    // Marks the job failed so later buffer-free callbacks submit nothing more.
                    failed.set(true)
                    Log.w(TAG, "打印出错 errorCode=$errorCode printState=$printState")
                    mainHandler.post { listener.onError(errorCode, printState) }
                }

                // 其余回调不处理
                override fun onError(errorCode: Int) {}
                override fun onPause(success: Boolean) {}
                override fun onPausing() {}
                override fun onResume(success: Boolean) {}
            })
        } catch (t: Throwable) {
            Log.e(TAG, "startPrintJob 异常", t)
            // Unlike the job callbacks, this error is reported synchronously on the caller's
            // thread.
            listener.onError(
                ERR_START_JOB, 0, "启动打印任务异常: $t"
            )
        }
    }

    fun cancel() {
        // The outcome arrives through the running job's onCancelJob callback, not from this
        // method.
        try { api?.cancelJob() } catch (t: Throwable) { Log.e(TAG, "cancelJob 异常", t) }
    }

    // =========================================================
    // 机型设置：读/写当前标签类型 —— 通过反射从
    // com.melbebex.www.jcprintersdk.a 单例取 controller.Printer。
    // =========================================================
    data class MachineSetting(val value: Int, val code: Int)

    /** 取 controller 或读写纸型失败时的中文说明 */
    @Volatile var machineError: String? = null
        private set

    /**
     * Clears machineError first, so afterwards it describes only this attempt. It follows a
     * reflection chain: static method d on class a gives an instance, field a of that instance
     * gives a second object, and method h on that object gives the Printer. Any null link yields
     * null with an explanatory error.
     */
    private fun controllerPrinter(): Printer? {
        machineError = null
        return try {
            val cls = Class.forName("com.melbebex.www.jcprintersdk.a")
            val mgr = cls.getMethod("d").invoke(null)
            val jc = mgr?.let { cls.getField("a").get(it) }
            val printer = jc?.let { it.javaClass.getMethod("h").invoke(it) } as? Printer
            if (printer == null) {
                machineError = "取不到 printer controller（SDK 未初始化或未连接）"
                Log.w(TAG, "controllerPrinter 为空 mgr=${mgr != null} jc=${jc != null}")
            }
            printer
        } catch (t: Throwable) {
            machineError = "SDK 内部结构变化：${t.javaClass.simpleName}: ${t.message}"
            Log.w(TAG, "取 controller.Printer 失败", t); null
        }
    }

    /** 读当前纸型；取不到 controller 或结果为空时返回 null */
    fun readMachineLabelType(): MachineSetting? {
        val printer = controllerPrinter() ?: return null
        return try {
            // A null labelType from the controller also gives null, with machineError left empty.
            printer.labelType?.let { MachineSetting(it.labelType, it.code) }
        } catch (t: Throwable) {
            machineError = "读纸型异常：${t.javaClass.simpleName}: ${t.message}"
            Log.w(TAG, "getLabelType 异常", t); null
        }
    }

    /** 写当前纸型；失败时 code 为 CODE_NO_CONTROLLER */
    fun writeMachineLabelType(labelType: Int): MachineSetting {
        // The same code is used when there is no controller, when setLabelType returns null, and
        // when it throws.
        val printer = controllerPrinter()
            ?: return MachineSetting(labelType, CODE_NO_CONTROLLER)
        return try {
            val result = printer.setLabelType(labelType)
            // A null result from setLabelType is reported with CODE_NO_CONTROLLER, the same code
            // as a missing controller.
            MachineSetting(labelType, result?.code ?: CODE_NO_CONTROLLER)
        } catch (t: Throwable) {
            machineError = "写纸型异常：${t.javaClass.simpleName}: ${t.message}"
            Log.w(TAG, "setLabelType 异常", t)
            MachineSetting(labelType, CODE_NO_CONTROLLER)
        }
    }

    /** 取不到 controller 或写入无结果时的占位码 */
    const val CODE_NO_CONTROLLER = -1006

    /** 透明背景先画到 opaque 白底，防 SDK 把透明像素当黑点打 */
    private fun ensureOpaqueWhite(src: Bitmap): Bitmap {
        // RGB_565 has no alpha channel, so it is returned as is. Any other config is drawn onto a
        // new white ARGB_8888 bitmap, leaving the source untouched.
        if (src.config == Bitmap.Config.RGB_565) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, 0f, 0f, null)
        return out
    }

    private fun nameOf(address: String): String? {
        return try {
            // Returns null when the device has no Bluetooth adapter or the adapter rejects the
            // address.
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)?.name
        } catch (t: Throwable) {
            Log.w(TAG, "读取设备名失败 address=$address", t); null
        }
    }
}
