package com.caldanix.workbench.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Android Classic Bluetooth 扫描 + 已配对设备读取。
 *
 * 一次扫描 session：
 *   1. 调用方传入 onDevice 回调持续收 `BluetoothDevice.ACTION_FOUND` 设备
 *   2. 收到 DISCOVERY_FINISHED 广播或 SCAN_TIMEOUT_MS 超时 → finish → onFinish；
 *      调用 stopScan 则直接停止，不回调 onFinish
 *
 * 只放行 CLASSIC 或 DUAL 类型的设备，忽略纯 LE 设备。
 *
 * 已配对列表（[bondedDevices]）单独读取，走同样的「名称+MAC+配对状态」三件套。
 */
class BtScanner(private val context: Context) {

    companion object {
        private const val TAG = "BtScanner"
        private const val SCAN_TIMEOUT_MS = 15_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 蓝牙适配器；非蓝牙设备返回 null。 */
    fun getAdapter(): BluetoothAdapter? {
        @Suppress("DEPRECATION")
        return BluetoothAdapter.getDefaultAdapter()
    }

    val isBluetoothEnabled: Boolean get() {
        // Any exception while reading adapter state counts as disabled.
        return try { getAdapter()?.isEnabled == true } catch (_: Throwable) { false }
    }

    val isLocationServiceOn: Boolean get() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return try {
            // Below API 28 only the GPS provider is checked; a missing service or a throwing query
            // gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                @Suppress("DEPRECATION")
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        } catch (_: Throwable) { false }
    }

    fun hasRuntimePermission(): Boolean {
        // From Android 12 discovery needs the SCAN/CONNECT permissions; earlier versions need
        // location permissions instead. Every listed permission must be granted.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }
        return required.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * 已配对（bonded）设备列表，直接读 adapter 即可，按名称排序。
     *
     * 不做网络 / 阻塞操作，可以在主线程调。
     */
    fun bondedDevices(): List<Map<String, Any?>> {
        if (!hasRuntimePermission()) {
            Log.w(TAG, "缺少蓝牙权限，返回空列表")
            return emptyList()
        }
        return try {
            // With no adapter the list is empty. Null names become "", so the String cast in
            // sortedBy cannot fail and unnamed devices sort first.
            val devices = getAdapter()?.bondedDevices ?: emptySet()
            devices.map { d ->
                mapOf(
                    "name" to (d.name ?: ""),
                    "address" to d.address,
                    "bonded" to true,
                )
            }.sortedBy { it["name"] as String }
        } catch (t: Throwable) {
            Log.e(TAG, "读取已配对设备失败", t)
            emptyList()
        }
    }

    // ─── 扫描 ─────────────────────────────────────────────────────────────

    private var receiver: BroadcastReceiver? = null
    private var onDevice: ((Map<String, Any?>) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    private val seen = HashSet<String>()  // 当前 session 内去重
    private val scanToken = Any()  // 延迟重启与超时的标记，新 session、收尾或停扫时一并移除

    /**
     * 开始收集设备。已经有扫描在跑会先 cancel 再延迟重启。
     *
     * onDevice / onFinish 都在主线程回调，调用方可以直接塞 MethodChannel result。
     *
     * 返回 false 表示开始失败（缺权限 / 无适配器 / 蓝牙未开 / startDiscovery 失败）。
     */
    fun startScan(
        onDevice: (Map<String, Any?>) -> Unit,
        onFinish: () -> Unit,
    ): Boolean {
        if (!hasRuntimePermission()) {
            Log.w(TAG, "startScan 被拒：缺少运行时权限")
            return false
        }
        val adapter = getAdapter() ?: return false
        if (!adapter.isEnabled) {
            Log.w(TAG, "startScan 被拒：蓝牙未开启")
            return false
        }
        this.onDevice = onDevice
        this.onFinish = onFinish
        seen.clear()
        mainHandler.removeCallbacksAndMessages(scanToken)

        // 注册接收器（每次 session 注册一次，finish/cancel 时反注册）
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null) return
                    when (intent.action) {
                        BluetoothDevice.ACTION_FOUND -> handleFound(intent)
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> finish()
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(r, filter)
            }
            receiver = r
        }

        if (adapter.isDiscovering) {
            // If a scan is already running, it is cancelled and restarted after 1000 ms. If that
            // restart throws or is refused, finish runs and onFinish fires even though startScan
            // already returned true.
            adapter.cancelDiscovery()
            // 延迟 1s 再重启扫描，等 cancelDiscovery 生效
            mainHandler.postAtTime({
                try {
                    if (!adapter.startDiscovery()) finish()
                } catch (t: Throwable) {
                    Log.e(TAG, "延迟重启扫描失败", t)
                    finish()
                }
            }, scanToken, SystemClock.uptimeMillis() + 1000)
        } else {
            try {
                if (!adapter.startDiscovery()) {
                    Log.e(TAG, "startDiscovery 被拒")
                    return false
                }
            } catch (t: Throwable) {
                Log.e(TAG, "startDiscovery 失败", t)
                return false
            }
        }

        // 设超时保险
        mainHandler.postAtTime({
            // finish, stopScan and the next startScan remove this timeout, so it only ends the
            // scan that posted it.
            if (receiver != null) {
                Log.w(TAG, "扫描超时收尾")
                finish()
            }
        }, scanToken, SystemClock.uptimeMillis() + SCAN_TIMEOUT_MS)
        return true
    }

    private fun handleFound(intent: Intent) {
        val device: BluetoothDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        } ?: return

        // 只放行 Classic 或 Dual；过滤纯 LE
        if (!isClassicOrDual(device)) {
            Log.d(TAG, "跳过非经典蓝牙设备 type=${device.type}")
            return
        }
        // 过滤掉无名字的设备
        val name = try { device.name } catch (_: Throwable) { null }
        // A name that is null, blank, or throws on read drops the device.
        if (name.isNullOrBlank()) return
        val mac = device.address ?: return
        // HashSet.add returns false for a MAC already reported in this session; seen is cleared at
        // each startScan.
        if (!seen.add(mac)) return  // 同一 session 内去重

        val map = mapOf(
            "name" to name,
            "address" to mac,
            "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
        )
        // onDevice is read when the post runs, so a device found just before stopScan or finish is
        // dropped, not delivered.
        mainHandler.post { onDevice?.invoke(map) }
    }

    /** 对外手动停扫（用户取消时）。 */
    fun stopScan() {
        try {
            if (getAdapter()?.isDiscovering == true) {
                getAdapter()?.cancelDiscovery()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "cancelDiscovery 异常", t)
        }
        unregister()
        onDevice = null
        onFinish = null
    }

    private fun finish() {
        try {
            if (getAdapter()?.isDiscovering == true) getAdapter()?.cancelDiscovery()
        } catch (_: Throwable) {}
        unregister()
        // Capture onFinish before clearing it so it runs at most once: a broadcast and the timeout
        // can both call finish, and the second call posts a null callback.
        val cb = onFinish
        onDevice = null
        onFinish = null
        mainHandler.post { cb?.invoke() }
    }

    private fun unregister() {
        // This can be called again safely. A null receiver is skipped, and receiver is cleared
        // even if unregistering throws, so the next startScan registers a fresh one. A pending
        // restart or timeout goes with it.
        mainHandler.removeCallbacksAndMessages(scanToken)
        val r = receiver
        if (r != null) {
            try {
                context.unregisterReceiver(r)
            } catch (t: Throwable) {
                Log.w(TAG, "注销广播失败（可能已注销）", t)
            }
        }
        receiver = null
    }

    // ─── 过滤工具 ────────────────────────────────────────────────────────

    private fun isClassicOrDual(device: BluetoothDevice): Boolean {
        return try {
            val type = device.type
            // Unknown and LE-only types are rejected, as is a type read that throws.
            type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL
        } catch (_: Throwable) {
            false
        }
    }
}
