// Stand-in for Flutter's FlutterEngine: no Dart VM; it holds the messenger and the plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

/**
 * Nothing is registered on creation, unlike Flutter's engine, which registers the generated
 * plugins by default.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor.binaryMessenger)
}
