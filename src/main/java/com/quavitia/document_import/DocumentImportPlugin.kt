/*
 * Bridges a Flutter method channel to Android storage so Dart code can import, copy, rename and
 * write back PDF documents. PDFs opened from other apps arrive as intents and go into an
 * ExternalImportQueue. The plugin then sends "onPendingImport" to Dart, which pulls the queued
 * item through "normalizeOpenIntent". PDFs chosen in the system document picker return through the
 * activity-result listener. Those copies and "materializeContentUri" copies run in order on one
 * background thread, and their replies are posted back to the main looper. State shared across
 * calls is the attached activity, the import queue and the single pending picker reply, all of
 * which exist only between activity attach and detach.
 */
package com.quavitia.document_import

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.Executors

/**
 * One instance serves one engine: the channel lives from engine attach to engine detach, while the
 * activity, import queue and listeners live only between activity attach and detach.
 */
class DocumentImportPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Assigned in onAttachedToEngine and used as the resolver fallback whenever no activity is
     * attached; reading it before engine attach throws.
     */
    private lateinit var applicationContext: android.content.Context
    /**
     * Null after engine detach; every use goes through ?. so a reply or notification posted after
     * detach is dropped rather than sent.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Built on the first activity attach and kept across configuration changes, so queued intents
     * survive a rotation; shut down and cleared only on full activity detach.
     */
    private var importQueue: ExternalImportQueue? = null
    /**
     * Lower-cased schemes set by "configure" and read by isHostDeepLink, which the queue receives
     * as a callback; until configure runs the set is empty and no URI matches.
     */
    private val deepLinkSchemes = mutableSetOf<String>()
    /**
     * These flags stop a second listener being added to the same binding; they are reset on every
     * detach because a new binding needs its own registration.
     */
    private var newIntentListenerRegistered = false
    private var activityResultListenerRegistered = false
    /**
     * Dart reply of the one picker request in flight; a non-null value blocks further picks until
     * handleDevicePickResult consumes it or a full detach clears it.
     */
    private var pendingDevicePickResult: MethodChannel.Result? = null
    /**
     * Channel replies and invokeMethod calls are posted here because several of them are produced
     * on pickExecutor or inside queue callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so materialize jobs from the picker and from "materializeContentUri" run
     * one at a time in submission order.
     */
    private val pickExecutor = Executors.newSingleThreadExecutor()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        // The channel name is built from the host package name, so the Dart side must use the same
        // "<packageName>/document_import" string for calls to reach this handler.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "${applicationContext.packageName}/document_import",
        ).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // Copies already queued still run, then the thread ends.
        pickExecutor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    /**
     * Unlike onDetachedFromActivity, this keeps importQueue and pendingDevicePickResult, so a pick
     * that spans a rotation can still be answered by the listener registered on reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        newIntentListenerRegistered = false
        activityResultListenerRegistered = false
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        attachActivity(binding)
    }

    /**
     * Full detach: the queue is shut down and dropped, and any pending picker reply is discarded
     * without being answered.
     */
    override fun onDetachedFromActivity() {
        activity = null
        importQueue?.shutdown()
        importQueue = null
        newIntentListenerRegistered = false
        activityResultListenerRegistered = false
        pendingDevicePickResult = null
    }

    /**
     * Creates the queue before registering listeners because both listeners read it. The final
     * step queues the activity's current intent, so a cold start from an "open with" action is
     * captured. That step runs on every attach, including a reattach after a configuration change.
     */
    private fun attachActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        if (importQueue == null) {
            importQueue = ExternalImportQueue(
                binding.activity.cacheDir,
                binding.activity.contentResolver,
                ::isHostDeepLink,
            )
        }
        if (!newIntentListenerRegistered) {
            // Returning false leaves the intent unconsumed, so other plugins' new-intent listeners
            // still receive it.
            binding.addOnNewIntentListener { intent ->
                if (importQueue?.queueIntent(intent) == true) {
                    // Dart is notified only when queueIntent reports that it accepted the intent;
                    // other intents cause no channel traffic.
                    notifyPendingImport()
                }
                false
            }
            newIntentListenerRegistered = true
        }
        if (!activityResultListenerRegistered) {
            // Only results carrying REQUEST_PICK_DEVICE_PDF are claimed, with true; any other
            // request code returns false so other listeners can handle it.
            binding.addActivityResultListener { requestCode, resultCode, data ->
                if (requestCode == REQUEST_PICK_DEVICE_PDF) {
                    handleDevicePickResult(resultCode, data)
                    true
                } else {
                    false
                }
            }
            activityResultListenerRegistered = true
        }
        // No notification is sent for the launch intent here; Dart learns about it by calling
        // "hasPendingImport".
        importQueue?.queueIntent(binding.activity.intent)
    }

    /**
     * Posting sends the channel call on the main thread whichever thread calls this, and only
     * after the current callback has returned.
     */
    private fun notifyPendingImport() {
        mainHandler.post {
            channel?.invokeMethod("onPendingImport", null)
        }
    }

    /**
     * The outer catch turns any exception thrown synchronously by a branch or handler, such as a
     * failed map cast or a missing-argument IllegalArgumentException, into DOCUMENT_IMPORT_ERROR.
     * Work moved to pickExecutor or queue callbacks is outside this try and replies from its own
     * handlers.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        try {
            when (call.method) {
                "configure" -> {
                    // "configure" replaces the whole set, and a missing argument clears it; for
                    // example ["MyApp", "pdf"] is stored as {"myapp", "pdf"}.
                    val schemes = call.argument<List<String>>("deepLinkSchemes") ?: emptyList()
                    deepLinkSchemes.clear()
                    deepLinkSchemes.addAll(schemes.map { it.lowercase() })
                    result.success(null)
                }
                "renameContentUri" -> {
                    // Renames the item behind a content URI. "identity" selects the strategy: only
                    // DocumentsContract, only a MediaStore update, or (for any other or missing
                    // value) DocumentsContract first and then MediaStore.
                    val uriStr = call.argument<String>("uri")
                    val newName = call.argument<String>("fileName")
                    val identity = call.argument<String>("identity")
                    if (uriStr.isNullOrBlank() || newName.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "uri and fileName are required", null)
                        return
                    }
                    val uri = Uri.parse(uriStr)
                    // The activity's resolver is preferred, with the application one as fallback;
                    // this same choice recurs in every handler that touches content URIs.
                    val resolver = activity?.contentResolver ?: applicationContext.contentResolver
                    Log.i("PdfRename", "🔍 handleRenameContentUri: uri=$uriStr identity=$identity newNameRaw=$newName")
                    // A null name (no row, no column or a failed query) ends the call with
                    // FILE_NOT_FOUND before any rename is attempted.
                    val existing = queryDisplayName(resolver, uri)
                    if (existing == null) {
                        Log.w("PdfRename", "🔍 existing=null (FILE_NOT_FOUND) for $uriStr")
                        result.error("FILE_NOT_FOUND", "No item at $uriStr", null)
                        return
                    }
                    // The requested name is sanitized before comparing, so a request that
                    // sanitizes to the current name is a no-op. For example, if existing is
                    // "a.pdf" and the request sanitizes to "a.pdf", the call replies success with
                    // the input URI unchanged.
                    val normalized = PdfImportNaming.sanitizeFileName(newName)
                    val isDoc = DocumentsContract.isDocumentUri(applicationContext, uri)
                    Log.i("PdfRename", "🔍 existing=$existing safeName=$normalized isDocumentUri=$isDoc")
                    if (existing == normalized) {
                        Log.i("PdfRename", "🔍 no-op (existing==safeName), return early")
                        result.success(
                            hashMapOf(
                                "uri" to uriStr,
                                "fileName" to existing,
                                "debug" to mapOf("branch" to "noop", "existing" to existing, "requested" to normalized),
                            ),
                        )
                        return
                    }
                    // Every success reply carries "uri", "fileName" and a "debug" map whose
                    // "branch" names the path taken: noop, safDocument, mediaStoreDownloads,
                    // fallback-documentsContract or fallback-mediaStore.
                    when (identity) {
                        "safDocument" -> {
                            // SAF document uri: use DocumentsContract only.
                            if (isDoc) {
                                try {
                                    // renameDocument may hand back a different URI for the renamed
                                    // document, so the reply carries the returned URI and the name
                                    // is read back from that URI, not the input.
                                    val renamed = DocumentsContract.renameDocument(resolver, uri, normalized)
                                    val sameUri = renamed?.toString() == uriStr
                                    Log.i("PdfRename", "🔍 safDocument renameDocument returned: renamedUri=$renamed sameAsInput=$sameUri")
                                    if (renamed != null) {
                                        // If reading the name back fails, the requested name is
                                        // reported instead. That also makes silentFail false,
                                        // because the requested name already differs from
                                        // existing.
                                        val actualName = queryDisplayName(resolver, renamed) ?: normalized
                                        // A non-null URI whose name still equals the old one is
                                        // treated as a rejected rename and replied as
                                        // RENAME_FAILED.
                                        val silentFail = (actualName == existing)
                                        Log.i("PdfRename", "🔍 safDocument result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$normalized")
                                        if (silentFail) {
                                            Log.w("PdfRename", "🔍 safDocument SILENT_FAIL: provider returned non-null but name unchanged")
                                            result.error("RENAME_FAILED", "MediaDocumentsProvider silently rejected rename (not file owner)", null)
                                            return
                                        }
                                        result.success(
                                            hashMapOf(
                                                "uri" to renamed.toString(),
                                                "fileName" to actualName,
                                                "debug" to mapOf(
                                                    "branch" to "safDocument",
                                                    "existing" to existing,
                                                    "requested" to normalized,
                                                    "renamedUri" to renamed.toString(),
                                                    "sameUriAsInput" to sameUri,
                                                    "silentFail" to false,
                                                ),
                                            ),
                                        )
                                        return
                                    }
                                    Log.w("PdfRename", "safDocument: renameDocument returned null for $uriStr")
                                    result.error("RENAME_FAILED", "DocumentsContract.renameDocument returned null", null)
                                    return
                                } catch (e: SecurityException) {
                                    Log.w("PdfRename", "safDocument denied: ${e.message}")
                                    result.error("RENAME_DENIED", e.message, null)
                                    return
                                } catch (e: UnsupportedOperationException) {
                                    Log.w("PdfRename", "safDocument unsupported: ${e.message}")
                                    result.error("RENAME_FAILED", "DocumentsContract unsupported: ${e.message}", null)
                                    return
                                } catch (e: Exception) {
                                    Log.w("PdfRename", "safDocument failed: ${e.message}")
                                    result.error("RENAME_FAILED", "DocumentsContract failed: ${e.message}", null)
                                    return
                                }
                            }
                            // With the safDocument identity, a non-document URI is not retried
                            // through MediaStore; it fails at once.
                            Log.w("PdfRename", "🔍 safDocument: not a document uri → RENAME_FAILED")
                            result.error("RENAME_FAILED", "safDocument requires document uri, got $uriStr", null)
                            return
                        }
                        "mediaStoreDownloads" -> {
                            try {
                                val values = ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, normalized)
                                }
                                // Only DISPLAY_NAME is updated, with no selection, so the update
                                // targets exactly the row the URI names; the returned row count
                                // decides success.
                                val rows = resolver.update(uri, values, null, null)
                                Log.i("PdfRename", "🔍 mediaStoreDownloads update rows=$rows for $uriStr")
                                // In this branch an unchanged name read back still replies
                                // success; silentFail travels only inside the debug map, and the
                                // URI stays the input URI.
                                if (rows > 0) {
                                    val actualName = queryDisplayName(resolver, uri) ?: normalized
                                    val silentFail = (actualName == existing)
                                    Log.i("PdfRename", "🔍 mediaStoreDownloads result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$normalized")
                                    result.success(
                                        hashMapOf(
                                            "uri" to uriStr,
                                            "fileName" to actualName,
                                            "debug" to mapOf(
                                                "branch" to "mediaStoreDownloads",
                                                "existing" to existing,
                                                "requested" to normalized,
                                                "rows" to rows,
                                                "silentFail" to silentFail,
                                            ),
                                        ),
                                    )
                                    return
                                }
                                Log.w("PdfRename", "mediaStoreDownloads: update returned 0 for $uriStr")
                                result.error("RENAME_FAILED", "MediaStore update returned 0 rows", null)
                                return
                            } catch (e: SecurityException) {
                                Log.w("PdfRename", "mediaStoreDownloads denied: ${e.message}")
                                result.error("RENAME_DENIED", e.message, null)
                                return
                            } catch (e: Exception) {
                                Log.w("PdfRename", "mediaStoreDownloads update failed: ${e.message}")
                                result.error("RENAME_FAILED", "MediaStore update failed: ${e.message}", null)
                                return
                            }
                        }
                        else -> {
                            // fallback: no identity context. Try renameDocument first if uri is doc-like.
                            Log.i("PdfRename", "🔍 fallback (no identity) branch, isDocumentUri=$isDoc")
                            // In the fallback, a null return or any exception from renameDocument
                            // only logs and drops through to the MediaStore attempt. A rename that
                            // returns a URI but leaves the name unchanged replies RENAME_FAILED at
                            // once, without trying MediaStore.
                            if (isDoc) {
                                try {
                                    val renamed = DocumentsContract.renameDocument(resolver, uri, normalized)
                                    val sameUri = renamed?.toString() == uriStr
                                    Log.i("PdfRename", "🔍 fallback DocumentsContract returned: renamedUri=$renamed sameAsInput=$sameUri")
                                    if (renamed != null) {
                                        val actualName = queryDisplayName(resolver, renamed) ?: normalized
                                        val silentFail = (actualName == existing)
                                        Log.i("PdfRename", "🔍 fallback DocumentsContract result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$normalized")
                                        if (!silentFail) {
                                            result.success(
                                                hashMapOf(
                                                    "uri" to renamed.toString(),
                                                    "fileName" to actualName,
                                                    "debug" to mapOf(
                                                        "branch" to "fallback-documentsContract",
                                                        "existing" to existing,
                                                        "requested" to normalized,
                                                        "renamedUri" to renamed.toString(),
                                                        "sameUriAsInput" to sameUri,
                                                        "silentFail" to false,
                                                    ),
                                                ),
                                            )
                                            return
                                        }
                                        Log.w("PdfRename", "🔍 fallback DocumentsContract SILENT_FAIL")
                                        result.error("RENAME_FAILED", "fallback DocumentsContract silent fail", null)
                                        return
                                    }
                                    Log.w("PdfRename", "DocumentsContract.renameDocument returned null for $uriStr")
                                } catch (e: SecurityException) {
                                    Log.w("PdfRename", "DocumentsContract rename denied: ${e.message}")
                                } catch (e: UnsupportedOperationException) {
                                    Log.w("PdfRename", "DocumentsContract rename unsupported: ${e.message}")
                                } catch (e: Exception) {
                                    Log.w("PdfRename", "DocumentsContract rename failed: ${e.message}")
                                }
                            }
                            // Fallback to MediaStore display name update.
                            try {
                                // Second fallback attempt. A SecurityException here ends the call
                                // with RENAME_DENIED, while zero rows or any other exception falls
                                // through to the combined failure below.
                                val values = ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, normalized)
                                }
                                val rows = resolver.update(uri, values, null, null)
                                Log.i("PdfRename", "🔍 fallback MediaStore update rows=$rows for $uriStr")
                                if (rows > 0) {
                                    val actualName = queryDisplayName(resolver, uri) ?: normalized
                                    val silentFail = (actualName == existing)
                                    Log.i("PdfRename", "🔍 fallback MediaStore result: actualName=$actualName existing=$existing silentFail=$silentFail requested=$normalized")
                                    // Unlike the mediaStoreDownloads branch, the fallback treats
                                    // an unchanged name as an error.
                                    if (silentFail) {
                                        Log.w("PdfRename", "🔍 fallback MediaStore SILENT_FAIL")
                                        result.error("RENAME_FAILED", "fallback MediaStore silent fail", null)
                                        return
                                    }
                                    result.success(
                                        hashMapOf(
                                            "uri" to uriStr,
                                            "fileName" to actualName,
                                            "debug" to mapOf(
                                                "branch" to "fallback-mediaStore",
                                                "existing" to existing,
                                                "requested" to normalized,
                                                "rows" to rows,
                                                "silentFail" to false,
                                            ),
                                        ),
                                    )
                                    return
                                }
                                Log.w("PdfRename", "MediaStore update returned 0 for $uriStr")
                            } catch (e: SecurityException) {
                                Log.w("PdfRename", "fallback MediaStore denied: ${e.message}")
                                result.error("RENAME_DENIED", e.message, null)
                                return
                            } catch (e: Exception) {
                                Log.w("PdfRename", "MediaStore update failed: ${e.message}")
                            }
                            // Reached only when neither strategy produced a reply: renameDocument
                            // was skipped, returned null or threw, and the update matched no rows
                            // or threw a non-security exception.
                            result.error("RENAME_FAILED", "Cannot rename content URI (DocumentsContract and MediaStore both failed)", null)
                        }
                    }
                }
                "pickLocalDevicePdf" -> handlePickLocalDevicePdf(result)
                "normalizeOpenIntent" -> {
                    // The arguments map is copied so the channel can be filled in. The channel
                    // defaults to "inAppPicker". Only "systemOpenWith" without a path pulls from
                    // the import queue; anything else is echoed back, so {path: "/x.pdf"} returns
                    // {path: "/x.pdf", channel: "inAppPicker"}.
                    val arguments = (call.arguments as? Map<*, *>)?.toMutableMap() ?: mutableMapOf()
                    val channelType = arguments["channel"] as? String ?: "inAppPicker"
                    val path = arguments["path"] as? String
                    if (channelType == "systemOpenWith" && path.isNullOrBlank()) {
                        val queue = importQueue ?: run {
                            result.error("NO_ACTIVITY", "Activity not attached", null)
                            return
                        }
                        // Checking hasPending first lets Dart tell "nothing queued" (NO_PENDING)
                        // apart from a copy that failed (IMPORT_FAILED).
                        if (!queue.hasPending()) {
                            result.error("NO_PENDING", "No pending external PDF import", null)
                            return
                        }
                        // The payload is a string map or null. The reply is posted to the main
                        // thread whichever thread runs the callback. "persistable" is true only
                        // for the exact string "true", and any other or missing value gives false.
                        queue.deliverPendingImport { payload ->
                            mainHandler.post {
                                if (payload == null) {
                                    result.error("IMPORT_FAILED", "Failed to copy external PDF to cache", null)
                                } else {
                                    result.success(
                                        hashMapOf(
                                            "channel" to channelType,
                                            "path" to payload["path"],
                                            "fileName" to payload["fileName"],
                                            "uri" to payload["uri"],
                                            "persistable" to (payload["persistable"] == "true"),
                                        ),
                                    )
                                }
                            }
                        }
                        // Returns before replying; the reply arrives later from the callback
                        // above, so this branch must not reply here as well.
                        return
                    }
                    arguments["channel"] = channelType
                    result.success(arguments)
                }
                "materializeContentUri" -> {
                    val uriStr = call.argument<String>("uri")
                    if (uriStr.isNullOrBlank()) {
                        result.error("INVALID_ARGS", "uri is required", null)
                        return
                    }
                    // The queue exists only while an activity is attached, so a call made without
                    // one fails fast instead of being queued.
                    val queue = importQueue ?: run {
                        result.error("NO_ACTIVITY", "Import queue not ready", null)
                        return
                    }
                    val uri = Uri.parse(uriStr)
                    // The copy runs on pickExecutor, after any earlier picker copy. Every outcome,
                    // including a null payload and both exception kinds, posts exactly one reply
                    // to the main thread.
                    pickExecutor.execute {
                        try {
                            val payload = queue.materializeUriForEdit(uri)
                            mainHandler.post {
                                if (payload == null) {
                                    result.error("IMPORT_FAILED", "Failed to materialize content URI", null)
                                } else {
                                    result.success(
                                        hashMapOf(
                                            "path" to payload["path"],
                                            "uri" to payload["uri"],
                                            "fileName" to payload["fileName"],
                                        ),
                                    )
                                }
                            }
                        } catch (e: SecurityException) {
                            Log.w("PdfImport", "materialize SecurityException uri=$uriStr: ${e.message}")
                            mainHandler.post {
                                result.error("IMPORT_FAILED", "Failed to materialize content URI (permission denied)", null)
                            }
                        } catch (e: Exception) {
                            Log.w("PdfImport", "materialize failed uri=$uriStr: ${e.message}")
                            mainHandler.post {
                                result.error("IMPORT_FAILED", "Failed to materialize content URI", null)
                            }
                        }
                    }
                }
                "hasPendingImport" -> handleHasPendingImport(result)
                "resolveSourceAppId" -> result.success(null)
                "bindAuthoritative" -> handleBindAuthoritative(call, result)
                "createDeviceMirror" -> handleCreateDeviceMirror(call, result)
                "createAppWorkingCopy" -> handleCreateAppWorkingCopy(call, result)
                "writeBack" -> handleWriteBack(call, result)
                "canWriteBack" -> handleCanWriteBack(call, result)
                "downloadsFileNameExists" -> handleDownloadsFileNameExists(call, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("DOCUMENT_IMPORT_ERROR", e.message, null)
        }
    }

    /**
     * Starts the system document picker for PDFs. The reply is held in pendingDevicePickResult and
     * answered from handleDevicePickResult, so only one pick can be in flight at a time.
     */
    private fun handlePickLocalDevicePdf(result: Result) {
        val host = activity
        if (host == null) {
            result.error("NO_ACTIVITY", "Activity not attached", null)
            return
        }
        if (pendingDevicePickResult != null) {
            result.error("PICK_IN_PROGRESS", "Another pick is in progress", null)
            return
        }
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as streams. The persistable flag lets the returned grant be kept with
        // takePersistableUriPermission.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        host.startActivityForResult(intent, REQUEST_PICK_DEVICE_PDF)
        // Set only once the picker has started, so a picker that fails to start leaves no pick
        // pending.
        pendingDevicePickResult = result
    }

    /**
     * The pending reply is cleared before any other work, so a new pick can start while this one
     * is still copying. Cancel, a missing intent or a missing URI reply success(null), not an
     * error.
     */
    private fun handleDevicePickResult(resultCode: Int, data: Intent?) {
        val pending = pendingDevicePickResult ?: return
        pendingDevicePickResult = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || data == null || uri == null) {
            pending.success(null)
            return
        }

        val resolver = activity?.contentResolver ?: applicationContext.contentResolver
        var persisted = false
        try {
            // Requests only the read and write grants the picker actually set on the returned
            // intent. For example, a read-only grant yields just FLAG_GRANT_READ_URI_PERMISSION.
            // If taking the grant throws, import continues with session access and "uriPersisted"
            // is false.
            val flags = data.flags and
                (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            resolver.takePersistableUriPermission(uri, flags)
            persisted = true
        } catch (e: Exception) {
            Log.w("PdfImport", "takePersistableUriPermission failed uri=$uri: ${e.message}; session-only")
        }

        // The queue can be gone if the activity fully detached while the picker was open; the
        // reply then reports NO_ACTIVITY.
        val queue = importQueue ?: run {
            pending.error("NO_ACTIVITY", "Import queue not ready", null)
            return
        }
        // Copying runs off the main thread. The reply is posted back, and its "channel" is fixed
        // to "inAppPicker" so Dart handles it like a picker import.
        pickExecutor.execute {
            try {
                val payload = queue.materializeUriForEdit(uri)
                mainHandler.post {
                    if (payload == null) {
                        pending.error("IMPORT_FAILED", "Failed to materialize picked PDF", null)
                    } else {
                        pending.success(
                            hashMapOf(
                                "channel" to "inAppPicker",
                                "path" to payload["path"],
                                "uri" to payload["uri"],
                                "fileName" to payload["fileName"],
                                "uriPersisted" to persisted,
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w("PdfImport", "pick materialize failed: ${e.message}")
                mainHandler.post {
                    pending.error("IMPORT_FAILED", "Failed to materialize picked PDF", null)
                }
            }
        }
    }

    /**
     * Without an attached activity there is no queue, so the answer is false rather than an error.
     */
    private fun handleHasPendingImport(result: Result) {
        val queue = importQueue
        if (queue == null) {
            result.success(false)
            return
        }
        result.success(queue.hasPending())
    }

    /**
     * Builds an authoritative reference without copying anything. The name falls back from
     * raw.fileName to the path's last segment and then to "document.pdf"; for example, {path:
     * "/d/x.pdf"} gives "x.pdf". "kind" is contentUri whenever a URI is present, even if a path is
     * also given.
     */
    private fun handleBindAuthoritative(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>
        val raw = arguments["raw"] as Map<String, Any?>
        val policy = arguments["policy"] as Map<String, Any?>
        val path = raw["path"] as? String
        val uri = raw["uri"] as? String
        val fileName = (raw["fileName"] as? String) ?: path?.let { java.io.File(it).name } ?: "document.pdf"
        val safeName = PdfImportNaming.sanitizeFileName(fileName)
        // A missing policy mode counts as "inPlace", which is the only mode
        // resolveAuthoritativeWritable can treat as writable.
        val writeBackMode = policy["writeBackMode"] as? String ?: "inPlace"
        val isWritable = resolveAuthoritativeWritable(writeBackMode, path, uri)
        if (uri != null) {
            val resolver = activity?.contentResolver ?: applicationContext.contentResolver
            // The probe is only logged, next to the policy result; "isWritable" in the reply comes
            // from resolveAuthoritativeWritable, not from the probe.
            val probe = PdfStorageOperations.probeContentUriAccess(resolver, uri)
            Log.d("PdfBind", "bindAuthoritative uri=$uri writeBackMode=$writeBackMode isWritable(policy)=$isWritable canRead=${probe[0]} canWrite=${probe[1]}")
        }
        result.success(
            hashMapOf(
                "id" to PdfStorageOperations.newRefId("auth"),
                "displayName" to safeName,
                "tier" to "authoritative",
                "kind" to if (uri != null) "contentUri" else "sandboxPath",
                "localPath" to path,
                "contentUri" to uri,
                "isWritable" to isWritable,
            ),
        )
    }

    /**
     * Copies raw.path into a mirror. A "userVisible" target goes to createDownloadsMirror. Any
     * other target copies into a folder under the app documents directory, named by
     * mirrorFolderName, under a name made unique within that folder.
     */
    private fun handleCreateDeviceMirror(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>
        val raw = arguments["raw"] as Map<String, Any?>
        val storage = arguments["storage"] as Map<String, Any?>
        val policy = arguments["policy"] as Map<String, Any?>
        val sourcePath = raw["path"] as? String
            ?: throw IllegalArgumentException("raw.path is required for createDeviceMirror")
        val target = policy["mirrorStorageTarget"] as? String
        if (target == "userVisible") {
            result.success(createDownloadsMirror(sourcePath, raw, policy))
            return
        }
        val folderName = PdfStorageOperations.mirrorFolderName(storage, policy)
        val mirrorRoot = PdfStorageOperations.appDocumentsDir(applicationContext)
        val mirrorDir = PdfStorageOperations.ensureDir(mirrorRoot, folderName)
        val fileName = (raw["fileName"] as? String) ?: java.io.File(sourcePath).name
        val safeName = PdfImportNaming.sanitizeFileName(fileName)
        val resolvedName = PdfImportNaming.resolveUniqueFileName(safeName, mirrorDir)
        val destination = java.io.File(mirrorDir, resolvedName)
        PdfStorageOperations.copyFile(sourcePath, destination)
        result.success(
            hashMapOf(
                "id" to PdfStorageOperations.newRefId("mirror"),
                "displayName" to resolvedName,
                "tier" to "deviceMirror",
                "kind" to "sandboxPath",
                "localPath" to destination.absolutePath,
                "isWritable" to true,
            ),
        )
    }

    /**
     * From Android Q on, the copy is inserted into MediaStore Downloads. Before Q, it is copied
     * into a fixed subfolder of the app documents directory, the same folder
     * downloadsDisplayNameExists checks on those versions. Both paths return a deviceMirror
     * reference marked writable.
     */
    private fun createDownloadsMirror(sourcePath: String, raw: Map<String, Any?>, policy: Map<String, Any?>): Map<String, Any?> {
        val fileName = (raw["fileName"] as? String) ?: java.io.File(sourcePath).name
        val safeName = PdfImportNaming.sanitizeFileName(fileName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = activity?.contentResolver ?: applicationContext.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING = 1 keeps the new Downloads entry hidden from other apps until its
                // bytes are written and the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // A null insert throws; that exception and any rethrow below reach onMethodCall's
            // catch as DOCUMENT_IMPORT_ERROR.
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("MediaStore.Downloads insert failed")
            try {
                // A null output stream is turned into an exception, so it takes the same
                // delete-and-rethrow path as a failed copy.
                resolver.openOutputStream(uri)?.use { output ->
                    java.io.File(sourcePath).inputStream().use { input -> input.copyTo(output) }
                } ?: throw IllegalStateException("Cannot open output stream for $uri")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Deleting the inserted row on any failure keeps a half-written pending entry from
                // staying in Downloads.
                resolver.delete(uri, null, null)
                throw e
            }
            // The name is read back in case the provider stored a name other than the one
            // inserted; if that read fails, the sanitized name is reported.
            val displayName = queryDisplayName(resolver, uri) ?: safeName
            return hashMapOf(
                "id" to PdfStorageOperations.newRefId("mirror"),
                "displayName" to displayName,
                "tier" to "deviceMirror",
                "kind" to "contentUri",
                "contentUri" to uri.toString(),
                "isWritable" to true,
            )
        }

        val downloadsDir = PdfStorageOperations.ensureDir(
            PdfStorageOperations.appDocumentsDir(applicationContext),
            "Signee",
        )
        val resolvedName = PdfImportNaming.resolveUniqueFileName(safeName, downloadsDir)
        val destination = java.io.File(downloadsDir, resolvedName)
        PdfStorageOperations.copyFile(sourcePath, destination)
        return hashMapOf(
            "id" to PdfStorageOperations.newRefId("mirror"),
            "displayName" to resolvedName,
            "tier" to "deviceMirror",
            "kind" to "sandboxPath",
            "localPath" to destination.absolutePath,
            "isWritable" to true,
        )
    }

    /**
     * Blank or whitespace-only excludeUri is treated as absent. The name is sanitized first, so
     * the check uses the same form that rename and mirror creation would store.
     */
    private fun handleDownloadsFileNameExists(call: MethodCall, result: Result) {
        val fileName = call.argument<String>("fileName")
        if (fileName.isNullOrBlank()) {
            result.error("INVALID_ARGS", "fileName is required", null)
            return
        }
        val excludeUri = call.argument<String>("excludeUri")?.trim()?.takeIf { it.isNotEmpty() }
        val safeName = PdfImportNaming.sanitizeFileName(fileName)
        val resolver = activity?.contentResolver ?: applicationContext.contentResolver
        result.success(
            downloadsDisplayNameExists(resolver, safeName, excludeUri),
        )
    }

    /**
     * Reports whether a visible Downloads entry already has this name, ignoring the item named by
     * excludeUri. From Q on, this is a MediaStore query. Before Q, it is a file check in the
     * app-private folder that createDownloadsMirror writes to.
     */
    private fun downloadsDisplayNameExists(
        resolver: android.content.ContentResolver,
        displayName: String,
        excludeUri: String?,
    ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val projection = arrayOf(MediaStore.Downloads._ID)
            // RELATIVE_PATH is matched both with and without a trailing slash, so "Download/" and
            // "Download" both match.
            val selection =
                "(${MediaStore.Downloads.RELATIVE_PATH} = ? OR ${MediaStore.Downloads.RELATIVE_PATH} = ?) AND " +
                    "${MediaStore.Downloads.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(
                "${Environment.DIRECTORY_DOWNLOADS}/",
                Environment.DIRECTORY_DOWNLOADS,
                displayName,
            )
            try {
                resolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                )?.use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                    // The first row whose rebuilt content URI differs from excludeUri answers
                    // true. An entry that is only the excluded item, such as a file checked
                    // against its own current name, is not a collision.
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idIndex)
                        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id).toString()
                        if (excludeUri == null || uri != excludeUri) {
                            return true
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed query answers false, meaning no collision.
                Log.w("PdfRename", "downloadsDisplayNameExists query failed: ${e.message}")
                return false
            }
            return false
        }

        val downloadsDir = PdfStorageOperations.ensureDir(
            PdfStorageOperations.appDocumentsDir(applicationContext),
            "Signee",
        )
        val candidate = java.io.File(downloadsDir, displayName)
        if (!candidate.exists()) return false
        // Before Q, excludeUri is honoured only when it is an absolute path; the match is then by
        // canonical path, so "/a/../b/x.pdf" and "/b/x.pdf" count as the same file.
        if (excludeUri != null && excludeUri.startsWith("/")) {
            return java.io.File(excludeUri).canonicalPath != candidate.canonicalPath
        }
        return true
    }

    /**
     * Returns null when the query fails, returns no row or lacks the DISPLAY_NAME column. Callers
     * treat null as "item missing" in rename, or fall back to the name they requested.
     */
    private fun queryDisplayName(resolver: android.content.ContentResolver, uri: Uri): String? {
        return try {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copies source.localPath into a folder under the app documents directory, named by
     * workingFolderName, under a unique sanitized name. It returns a writable appWorkingCopy
     * reference to the copy.
     */
    private fun handleCreateAppWorkingCopy(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>
        val source = arguments["source"] as Map<String, Any?>
        val storage = arguments["storage"] as Map<String, Any?>
        val localPath = source["localPath"] as? String
            ?: throw IllegalArgumentException("source.localPath is required")
        val folderName = PdfStorageOperations.workingFolderName(storage)
        val workingRoot = PdfStorageOperations.appDocumentsDir(applicationContext)
        val workingDir = PdfStorageOperations.ensureDir(workingRoot, folderName)
        val displayName = (source["displayName"] as? String) ?: java.io.File(localPath).name
        val safeName = PdfImportNaming.sanitizeFileName(displayName)
        val resolvedName = PdfImportNaming.resolveUniqueFileName(safeName, workingDir)
        val destination = java.io.File(workingDir, resolvedName)
        PdfStorageOperations.copyFile(localPath, destination)
        result.success(
            hashMapOf(
                "id" to PdfStorageOperations.newRefId("working"),
                "displayName" to resolvedName,
                "tier" to "appWorkingCopy",
                "kind" to "sandboxPath",
                "localPath" to destination.absolutePath,
                "isWritable" to true,
            ),
        )
    }

    /**
     * A non-blank contentUri takes precedence over localPath. Content URI failures are reported as
     * a success reply with success=false and WRITE_FAILED. Exceptions from the local-file write
     * instead escape to onMethodCall's catch as DOCUMENT_IMPORT_ERROR.
     */
    private fun handleWriteBack(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>
        val ref = arguments["ref"] as Map<String, Any?>
        val bytes = arguments["bytes"] as? ByteArray
            ?: throw IllegalArgumentException("bytes is required")
        val refUri = ref["contentUri"] as? String
        if (!refUri.isNullOrBlank()) {
            val resolver = activity?.contentResolver ?: applicationContext.contentResolver
            // The probe result only feeds the log lines; the write is attempted whatever it says.
            val probe = PdfStorageOperations.probeContentUriAccess(resolver, refUri)
            Log.d("PdfWriteBack", "writeBack uri=$refUri canRead=${probe[0]} canWrite=${probe[1]} bytes=${bytes.size}")
            try {
                PdfStorageOperations.writeBytesToContentUri(resolver, refUri, bytes)
                result.success(
                    hashMapOf(
                        "success" to true,
                        "writtenPath" to refUri,
                        "bytesWritten" to bytes.size,
                        "skipped" to false,
                    ),
                )
            } catch (error: Exception) {
                Log.e(
                    "PdfWriteBack",
                    "writeBack FAILED uri=$refUri canRead=${probe[0]} canWrite=${probe[1]} err=${error.message}",
                    error,
                )
                result.success(
                    hashMapOf(
                        "success" to false,
                        "errorCode" to "WRITE_FAILED",
                        "errorMessage" to (error.message ?: "unknown"),
                    ),
                )
            }
            return
        }
        val localPath = ref["localPath"] as? String
            ?: throw IllegalArgumentException("ref.localPath is required")
        // Files under the app sandbox are always written. Files outside it are written only if
        // canWriteDeviceFile allows it; otherwise the reply is NOT_WRITABLE.
        val isManaged = PdfStorageOperations.isUnderAppSandbox(applicationContext, localPath)
        if (!isManaged && !PdfStorageOperations.canWriteDeviceFile(localPath)) {
            result.success(
                hashMapOf(
                    "success" to false,
                    "errorCode" to "NOT_WRITABLE",
                ),
            )
            return
        }
        PdfStorageOperations.writeBytes(localPath, bytes)
        result.success(
            hashMapOf(
                "success" to true,
                "writtenPath" to localPath,
                "bytesWritten" to bytes.size,
                "skipped" to false,
            ),
        )
    }

    /**
     * For a content URI, the answer is the probe's write flag alone, and the caller's isWritable
     * is ignored. For a path, both must hold. For example, isWritable=false with a sandbox path
     * answers false.
     */
    private fun handleCanWriteBack(call: MethodCall, result: Result) {
        val arguments = call.arguments as Map<String, Any?>
        val isWritable = arguments["isWritable"] as? Boolean ?: false
        val contentUri = arguments["contentUri"] as? String
        if (!contentUri.isNullOrBlank()) {
            val resolver = activity?.contentResolver ?: applicationContext.contentResolver
            val probe = PdfStorageOperations.probeContentUriAccess(resolver, contentUri)
            result.success(probe[1])
            return
        }
        val localPath = arguments["localPath"] as? String
        val isManaged = PdfStorageOperations.isUnderAppSandbox(applicationContext, localPath)
        val canWrite = isManaged || PdfStorageOperations.canWriteDeviceFile(localPath)
        result.success(isWritable && canWrite)
    }

    /**
     * Any mode other than "inPlace" is read-only. A content URI counts as writable without being
     * probed. A path is writable if it is inside the app sandbox or canWriteDeviceFile allows it.
     * Having neither gives false.
     */
    private fun resolveAuthoritativeWritable(
        writeBackMode: String,
        path: String?,
        uri: String?,
    ): Boolean {
        if (writeBackMode != "inPlace") return false
        if (!uri.isNullOrBlank()) {
            return true
        }
        if (!path.isNullOrBlank()) {
            return PdfStorageOperations.isUnderAppSandbox(applicationContext, path) ||
                PdfStorageOperations.canWriteDeviceFile(path)
        }
        return false
    }

    /**
     * A URI with no scheme never matches; matching ignores case because the stored schemes are
     * lower-cased.
     */
    private fun isHostDeepLink(uri: Uri): Boolean {
        return uri.scheme?.lowercase()?.let { deepLinkSchemes.contains(it) } == true
    }

    companion object {
        /**
         * Request code that marks picker results as this plugin's within the activity's shared
         * result stream.
         */
        private const val REQUEST_PICK_DEVICE_PDF = 9103
    }
}
