/*
 * Adds one DocumentImportPlugin instance to the given engine's plugin list each time registerWith
 * is called, and registers nothing else.
 */
package io.flutter.plugins

import com.quavitia.document_import.DocumentImportPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine, as Flutter's generated registrant does.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(DocumentImportPlugin())
    }
}
