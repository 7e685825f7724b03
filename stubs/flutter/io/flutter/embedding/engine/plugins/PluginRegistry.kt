// Stand-in for the plugin registry of Flutter's engine: attaches each added plugin to the engine
// and, when it is ActivityAware, to the activity.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class PluginRegistry(private val applicationContext: Context, private val binaryMessenger: BinaryMessenger) {
    private val plugins = mutableListOf<FlutterPlugin>()
    var activityBinding: ActivityPluginBinding? = null
        private set

    /**
     * A plugin of a class already added is attached again here, while Flutter's registry skips it.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, binaryMessenger))
        activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun attachToActivity(activity: Activity) {
        val binding = ActivityPluginBinding(activity)
        activityBinding = binding
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
    }
}
