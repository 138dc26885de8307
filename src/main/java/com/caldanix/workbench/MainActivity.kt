/*
 * Hosts the Flutter UI and, once the engine is configured, hooks the printer plugin to its Dart
 * messenger.
 */
package com.caldanix.workbench

import com.caldanix.workbench.printer.NiimbotPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The plugin gets the application context rather than this activity.
        NiimbotPlugin.register(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
    }
}
