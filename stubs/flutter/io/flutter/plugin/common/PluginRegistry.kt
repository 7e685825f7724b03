// Stand-in for Flutter's PluginRegistry listener interfaces.
package io.flutter.plugin.common

import android.content.Intent

/**
 * Only two listeners here; Flutter's PluginRegistry also declares RequestPermissionsResultListener
 * and others.
 */
interface PluginRegistry {
    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }

    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
