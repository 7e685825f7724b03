/*
 * Turns incoming VIEW and SEND intents for PDFs into a map holding a local path and file name.
 * queueIntent either stores a ready import for a file: URI that can be used where it is, or stores
 * a pending URI with its display name and write-grant flag. deliverPendingImport later hands a
 * ready import straight over, or copies the pending URI into cacheRoot/external_import on one
 * background thread and passes the result to every caller waiting on it. Pending fields are
 * guarded by the instance lock, shutdown stops the copy thread, and materializeUriForEdit copies
 * synchronously without touching the queue.
 */
package com.quavitia.document_import

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Queues Android intents (VIEW/SEND) and materializes PDF URIs into the app cache.
 */
class ExternalImportQueue(
    private val cacheRoot: File,
    private val contentResolver: ContentResolver,
    private val deepLinkSchemeChecker: (Uri) -> Boolean,
) {
    private val externalImportCacheDirName = "external_import"
    /**
     * URI waiting to be copied, with the name it will be saved under.
     */
    private var pendingUri: Uri? = null
    private var pendingDisplayName: String? = null
    /**
     * Import with "path" and "fileName" that needs no copy.
     */
    private var readyImport: HashMap<String, String>? = null
    @Volatile
    private var pendingPersistable: Boolean = false
    /**
     * A single thread, so copies run one at a time in submission order.
     */
    private val copyExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var isDeliveringImport = false
    /**
     * Callbacks from calls that arrived while a copy was running.
     */
    private val pendingDeliveryCallbacks = Collections.synchronizedList(ArrayList<(Map<String, String>?) -> Unit>())

    @Synchronized
    fun hasPending(): Boolean = readyImport != null || pendingUri != null || isDeliveringImport

    @Synchronized
    fun clearPending() {
        // A copy already running is not cancelled: it still reports to its callbacks, but since
        // pendingUri no longer matches it leaves the new state alone.
        readyImport = null
        pendingUri = null
        pendingDisplayName = null
        pendingPersistable = false
    }

    /**
     * Lets a copy already queued finish, then ends the copy thread.
     */
    fun shutdown() {
        copyExecutor.shutdown()
    }

    @Synchronized
    fun queueIntent(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        return when (intent.action) {
            Intent.ACTION_VIEW -> queueViewIntent(intent)
            Intent.ACTION_SEND -> queueSendIntent(intent)
            else -> false
        }
    }

    /**
     * Copies [uri] into a local cache file and returns its metadata, or null on failure.
     */
    fun materializeUriForEdit(uri: Uri): HashMap<String, String>? {
        // Runs the copy on the caller's thread and adds "uri" but no "persistable" key.
        return try {
            val displayName = resolveDisplayName(uri)
            val imported = copyUriToCache(uri, displayName) ?: return null
            imported["uri"] = uri.toString()
            imported
        } catch (e: SecurityException) {
            Log.w("ExternalImport", "materializeUriForEdit permission denied uri=$uri: ${e.message}")
            null
        } catch (e: Exception) {
            Log.w("ExternalImport", "materializeUriForEdit failed uri=$uri: ${e.message}")
            null
        }
    }

    private fun queueViewIntent(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        // URIs claimed by the deep-link checker are left for other handling.
        if (deepLinkSchemeChecker(uri)) {
            return false
        }
        if (!isExternalPdfViewUri(uri)) {
            Log.d("ExternalImport", "skip ACTION_VIEW non-pdf uri=$uri scheme=${uri.scheme}")
            return false
        }
        logIntentGrants("ACTION_VIEW", intent, uri)

        // A file: URI is used at its own path with no copy, provided it points at an existing
        // regular file outside this app's data folder.
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val path = uri.path ?: return false
            val file = File(path)
            if (!file.exists() || !file.isFile || isInsideAppData(file)) {
                return false
            }
            readyImport = hashMapOf(
                "path" to file.absolutePath,
                "fileName" to PdfImportNaming.sanitizeFileName(file.name),
            )
            return true
        }

        pendingUri = uri
        pendingDisplayName = resolveDisplayName(uri)
        // The grant flag is read now, because it belongs to this intent.
        pendingPersistable = hasWriteGrant(intent)
        return true
    }

    private fun isExternalPdfViewUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return scheme == "content" || scheme == "file"
    }

    private fun queueSendIntent(intent: Intent): Boolean {
        val mimeType = intent.type
        // A missing type is accepted here; copyUriToCache checks the resolver's type again.
        // Example: "application/pdf" passes, "image/png" is rejected.
        if (mimeType != null && !isPdfMimeType(mimeType)) {
            return false
        }

        // On API 33 and up the typed getter is used.
        val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        } ?: return false
        // A file: stream whose path is null or inside app data is refused; content URIs go
        // straight to pending.
        if (streamUri.scheme.equals("file", ignoreCase = true) && isInsideAppData(File(streamUri.path ?: return false))) {
            return false
        }

        pendingUri = streamUri
        pendingDisplayName = resolveDisplayName(streamUri)
        logIntentGrants("ACTION_SEND", intent, streamUri)
        pendingPersistable = hasWriteGrant(intent)
        return true
    }

    /**
     * True for a file in this app's data folder, the parent of its cache. Another app's intent
     * never imports one.
     */
    private fun isInsideAppData(file: File): Boolean =
        file.canonicalFile.startsWith(cacheRoot.canonicalFile.parentFile!!)

    private fun hasWriteGrant(intent: Intent): Boolean =
        (intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0

    private fun logIntentGrants(action: String, intent: Intent, uri: Uri) {
        val hasRead = (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
        val hasWrite = (intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0
        val hasPersistable = (intent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
        Log.d(
            "ExternalImport",
            "$action uri=$uri scheme=${uri.scheme} " +
                "hasRead=$hasRead hasWrite=$hasWrite hasPersistable=$hasPersistable " +
                "flags=${intent.flags}",
        )
    }

    /**
     * Delivers the queued import to [onResult]. Callers arriving while a copy is in flight
     * are queued and receive the same result. The pending state, the flag and the waiter list
     * are read and changed under this queue's lock, here and on the copy thread.
     */
    @Synchronized
    fun deliverPendingImport(onResult: (Map<String, String>?) -> Unit) {
        // A ready import is handed over once and cleared; onResult runs while the lock is held.
        readyImport?.let {
            readyImport = null
            onResult(it)
            return
        }

        // With nothing queued the caller gets null at once.
        val uri = pendingUri ?: run {
            onResult(null)
            return
        }
        if (isDeliveringImport) {
            pendingDeliveryCallbacks.add(onResult)
            return
        }

        // Values are read under the lock so a later queueIntent cannot change this copy.
        val displayName = pendingDisplayName ?: "document.pdf"
        val persistable = pendingPersistable
        isDeliveringImport = true
        // The copy runs without the lock, so queueIntent may replace pending state while it runs.
        copyExecutor.execute {
            val imported = copyUriToCache(uri, displayName)
            val callbacks = ArrayList<(Map<String, String>?) -> Unit>()
            synchronized(this@ExternalImportQueue) {
                // On a failed copy the pending state is kept, so a later delivery tries the same
                // URI again.
                isDeliveringImport = false
                if (imported != null) {
                    // Pending state is cleared only after a successful copy, and only when no
                    // other URI was queued while it ran.
                    imported["uri"] = uri.toString()
                    imported["persistable"] = persistable.toString()
                    if (pendingUri == uri) {
                        pendingUri = null
                        pendingDisplayName = null
                        pendingPersistable = false
                    }
                }

                // The first caller comes first, then waiters in arrival order; all get the same
                // map object, called on the copy thread outside the lock.
                callbacks.add(onResult)
                callbacks.addAll(pendingDeliveryCallbacks)
                pendingDeliveryCallbacks.clear()
            }
            for (callback in callbacks) {
                callback(imported)
            }
        }
    }

    private fun copyUriToCache(uri: Uri, displayName: String): HashMap<String, String>? {
        return try {
            // A refused getType gives a null type and the copy goes on.
            val mimeType = try {
                contentResolver.getType(uri)
            } catch (e: SecurityException) {
                Log.w("ExternalImport", "getType permission denied uri=$uri: ${e.message}")
                null
            }
            if (mimeType != null && !isPdfMimeType(mimeType)) {
                return null
            }

            val safeName = PdfImportNaming.sanitizeFileName(displayName)
            val cacheDir = externalImportCacheDir()
            // The file on disk uses the name from resolveUniqueFileName, while "fileName" keeps
            // safeName, so the two can differ.
            val targetName = PdfImportNaming.resolveUniqueFileName(safeName, cacheDir)
            val targetFile = File(cacheDir, targetName)

            // A null stream from openInputStream makes the whole copy return null.
            contentResolver.openInputStream(uri)?.use { input: InputStream ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return null

            hashMapOf(
                "path" to targetFile.absolutePath,
                "fileName" to safeName,
            )
        } catch (e: SecurityException) {
            Log.w("ExternalImport", "copyUriToCache permission denied uri=$uri: ${e.message}")
            null
        } catch (e: Exception) {
            Log.w("ExternalImport", "copyUriToCache failed uri=$uri: ${e.message}")
            null
        }
    }

    private fun externalImportCacheDir(): File {
        val dir = File(cacheRoot, externalImportCacheDirName)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Name order: file path name, then the DISPLAY_NAME column, then the last path segment, then
     * "document.pdf".
     */
    private fun resolveDisplayName(uri: Uri): String {
        if (uri.scheme.equals("file", ignoreCase = true)) {
            val path = uri.path
            if (!path.isNullOrBlank()) {
                return PdfImportNaming.sanitizeFileName(File(path).name)
            }
        }

        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // Only the first row is read.
                    if (nameIndex >= 0 && cursor.moveToFirst()) {
                        val name = cursor.getString(nameIndex)
                        if (!name.isNullOrBlank()) {
                            return PdfImportNaming.sanitizeFileName(name)
                        }
                    }
                }
        } catch (e: SecurityException) {
            Log.w("ExternalImport", "resolveDisplayName query denied uri=$uri: ${e.message}")
        } catch (e: Exception) {
            Log.w("ExternalImport", "resolveDisplayName query failed uri=$uri: ${e.message}")
        }

        val segment = uri.lastPathSegment
        if (!segment.isNullOrBlank()) {
            return PdfImportNaming.sanitizeFileName(segment)
        }
        return "document.pdf"
    }

    private fun isPdfMimeType(mimeType: String): Boolean {
        // Matches any type containing "pdf", such as "application/x-pdf", plus the generic binary
        // type.
        return mimeType.contains("pdf", ignoreCase = true) ||
            mimeType.equals("application/octet-stream", ignoreCase = true)
    }
}
