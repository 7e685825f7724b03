/*
 * Exposes PDF sharing to Flutter over a method channel. Only the "shareFile" method is handled; it
 * needs a non-blank "path" and takes an optional "title" and "fileName", which are passed on to
 * FileShareHelper.sharePdf. The reply is success with null once the chooser has been started, or
 * an error code.
 */
package com.example.sg_signature

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val fileShareChannelName = "com.sg_signature/file_share"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, fileShareChannelName)
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method != "shareFile") {
                    // Any other method name is reported as not implemented.
                    result.notImplemented()
                    return@setMethodCallHandler
                }

                val path = call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.error("INVALID_ARGUMENT", "path is required", null)
                    return@setMethodCallHandler
                }

                val title = call.argument<String>("title")
                val fileName = call.argument<String>("fileName")

                try {
                    FileShareHelper.sharePdf(
                        activity = this,
                        filePath = path,
                        title = title,
                        preferredFileName = fileName,
                    )
                    // Success means the chooser was launched, not that anything was shared.
                    result.success(null)
                } catch (exception: Exception) {
                    // Any exception, including the IOException for a missing file, is returned as
                    // SHARE_FAILED with its message.
                    result.error("SHARE_FAILED", exception.message, null)
                }
            }
    }
}
