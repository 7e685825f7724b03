// Stand-in for Flutter's ActivityPluginBinding: the activity and the listeners that plugins add,
// called in the order added until one of them handles the event.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()
    private val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun onNewIntent(intent: Intent): Boolean = newIntentListeners.any { it.onNewIntent(intent) }

    /**
     * This stops at the first listener answering true, while Flutter calls every listener and
     * reports whether any did.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        activityResultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
