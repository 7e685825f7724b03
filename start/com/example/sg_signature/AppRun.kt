/*
 * Test harness that adds the system content providers Robolectric lacks, launches MainActivity,
 * and plays the Dart side of method channels through the engine's binary messenger. send wraps
 * each call's outcome in an Answer through a MethodChannel.Result adapter, and call runs the main
 * looper until that answer arrives. startedActivities drains the activities the app started from
 * the shadow activity, and it remembers the last document picker request so that answerPicker can
 * reply to it. launch must run before anything that touches activity, because controller is
 * lateinit.
 */
package com.example.sg_signature

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.android.externalstorage.ExternalStorageProvider
import com.android.providers.media.MediaProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric as Android does: the system's providers are in place, MainActivity
 * is launched with or without an intent, and the Dart side's calls go through the engine's messenger.
 * The start and the tests both drive the app through it.
 */
class AppRun {
    val application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Holds the last ACTION_OPEN_DOCUMENT request that startedActivities saw, so answerPicker can
     * still reply after that list has been drained.
     */
    private var pickRequest: IntentForResult? = null

    init {
        // Registers MediaProvider under the authority media, the authority that MediaStore URIs
        // use.
        Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = "media" })
        val documents = ProviderInfo().apply {
            authority = ExternalStorageProvider.AUTHORITY
            packageName = "com.android.externalstorage"
            name = ExternalStorageProvider::class.java.name
        }
        // The documents provider is registered with the package manager together with a
        // PROVIDER_INTERFACE filter, so lookups for documents providers find it; it is then
        // created with the same ProviderInfo.
        shadowOf(application.packageManager).apply {
            addOrUpdateProvider(documents)
            addIntentFilterForProvider(ComponentName(documents.packageName, documents.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(documents)
    }

    fun launch(intent: Intent? = null): AppRun {
        // Without an intent the app starts as a launcher would start it; in either case setClass
        // makes MainActivity the target.
        val launcher = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher.setClass(application, MainActivity::class.java)).setup()
        return this
    }

    /** Another app hands the running activity an intent. */
    fun deliver(intent: Intent) {
        // newIntent delivers the intent to the existing activity, and idle then runs the work it
        // posted before the caller checks the result.
        controller.newIntent(intent.setClass(application, MainActivity::class.java))
        idle()
    }

    /** Sends a call as Dart does; [onAnswer] gets the answer whenever the app gives it. */
    fun send(channel: String, method: String, arguments: Any?, onAnswer: (Answer) -> Unit) {
        // flutterEngine!! fails when the activity has no engine.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            channel,
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) = onAnswer(Answer(result, null, null))

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onAnswer(Answer(null, errorCode, errorMessage))

                // notImplemented becomes the code notImplemented, so tests can compare it like any
                // error code.
                override fun notImplemented() = onAnswer(Answer(null, "notImplemented", null))
            },
        )
    }

    /** Sends a call and waits for its answer, or null when none comes in [timeoutMillis]. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMillis: Long = 5000): Answer? {
        var answer: Answer? = null
        send(channel, method, arguments) { answer = it }
        // idleUntil always makes one looper pass, even when send has already answered.
        idleUntil(timeoutMillis) { answer != null }
        return answer
    }

    fun sentToDart() = activity.flutterEngine!!.dartExecutor.binaryMessenger.sentToDart

    /** The activities that the app started since the last look. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .onEach { if (it.intent.action == Intent.ACTION_OPEN_DOCUMENT) pickRequest = it }
        .map { it.intent }
        .toList()

    /** Answers the open-document picker with [uri], or cancels it when [uri] is null. */
    fun answerPicker(uri: Uri?) {
        // Drains the started activities first, so a picker started since the last look is found.
        startedActivities()
        val request = checkNotNull(pickRequest) { "No picker was started" }
        val data = uri?.let { Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        // A null URI sends RESULT_CANCELED with no data; a URI sends RESULT_OK with read and write
        // grants.
        shadowOf(activity).receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        idle()
    }

    /** Installs another app whose activity accepts a shared PDF. */
    fun installSharingApp(packageName: String) {
        val component = ComponentName(packageName, "$packageName.ShareActivity")
        shadowOf(application.packageManager).apply {
            addActivityIfNotPresent(component)
            // The SEND filter for application/pdf with the DEFAULT category gives the app an
            // activity that can receive a shared PDF.
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper at least once, then until [done] or for at most [timeoutMillis], while copies run on other threads. */
    fun idleUntil(timeoutMillis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // The condition is checked after the body, so one pass always runs; the 5 ms sleep gives
        // other threads time to finish between passes.
        do {
            idle()
            Thread.sleep(5)
        } while (!done() && System.currentTimeMillis() < end)
    }

    class Answer(val value: Any?, val code: String?, val message: String?) {
        /**
         * A success prints its value through show, notImplemented prints just the code, and an
         * error prints its code and message.
         */
        override fun toString() = if (code == null) "success: ${show(value)}" else if (code == "notImplemented") code else "error: $code $message"
    }

    companion object {
        const val FILE_SHARE = "com.sg_signature/file_share"
        const val DOCUMENT_IMPORT = "com.example.sg_signature/document_import"

        /**
         * Map keys and intent extras are sorted, and byte arrays are shown only by size, so the
         * output does not depend on map or bundle order; for example, a map of b to 1 and a to two
         * bytes prints {a=bytes(2), b=1}.
         */
        fun show(value: Any?): String = when (value) {
            is Map<*, *> -> value.entries.sortedBy { it.key.toString() }.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is ByteArray -> "bytes(${value.size})"
            is Intent -> buildString {
                append("{action=${value.action} type=${value.type}")
                value.data?.let { append(" data=$it") }
                value.extras?.let { extras ->
                    @Suppress("DEPRECATION")
                    for (key in extras.keySet().sorted()) append(" $key=${show(extras.get(key))}")
                }
                append("}")
            }
            is Array<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> value.toString()
        }
    }
}
