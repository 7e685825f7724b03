/*
 * Stateless helpers for storing imported PDFs: they locate the app's internal files directory and
 * its subfolders, read folder names from loosely typed configuration maps, copy or write bytes to
 * local paths or content URIs, probe read and write access, and make random reference ids. Content
 * URI writes try a file descriptor first and fall back to a stream, while access checks log or
 * swallow exceptions and report false.
 */
package com.quavitia.document_import

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object PdfStorageOperations {
    fun appDocumentsDir(context: Context): File = context.filesDir

    fun ensureDir(parent: File, name: String): File {
        val dir = File(parent, name)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Precedence is policy extras mirrorFolder, then storage appManagedFolderName, then
     * mirrorRootFolderName, then "Imported"; a non-String value at any key is skipped like an
     * absent one.
     */
    fun mirrorFolderName(storage: Map<*, *>, policy: Map<*, *>): String {
        val extras = policy["extras"] as? Map<*, *>
        val mirrorFolder = extras?.get("mirrorFolder") as? String
        return mirrorFolder
            ?: (storage["appManagedFolderName"] as? String)
            ?: (storage["mirrorRootFolderName"] as? String)
            ?: "Imported"
    }

    fun workingFolderName(storage: Map<*, *>): String =
        (storage["appWorkingFolderName"] as? String) ?: "Working"

    /**
     * Copy a source file to the destination, creating parent directories
     * and overwriting any existing file.
     */
    fun copyFile(sourcePath: String, destFile: File) {
        val src = File(sourcePath)
        if (!src.exists() || !src.isFile) {
            throw IllegalStateException("Source file does not exist: $sourcePath")
        }
        destFile.parentFile?.mkdirs()
        src.copyTo(destFile, overwrite = true)
    }

    fun writeBytes(path: String, bytes: ByteArray) {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }

    /**
     * Write raw bytes to a `content://...` URI, first through a truncating
     * file descriptor, falling back to a truncating output stream.
     */
    fun writeBytesToContentUri(
        resolver: ContentResolver,
        uriString: String,
        bytes: ByteArray,
    ) {
        val uri = Uri.parse(uriString)

        var usedPfd = false
        try {
            // Mode "rwt" opens read-write with truncation, so a shorter payload leaves no trailing
            // bytes of the old content; sync forces the data to the device before the descriptor
            // closes.
            resolver.openFileDescriptor(uri, "rwt")?.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { fos ->
                    fos.write(bytes)
                    fos.flush()
                    pfd.fileDescriptor.sync()
                }
                // Set only after a non-null descriptor was written; a null descriptor or any
                // exception leaves it false and triggers the stream fallback.
                usedPfd = true
            }
        } catch (e: Exception) {
            Log.w("PdfStorage", "write via rwt PFD failed, fallback OutputStream: ${e.message}")
        }

        if (!usedPfd) {
            resolver.openOutputStream(uri, "wt")?.use { out ->
                out.write(bytes)
                out.flush()
            } ?: throw IllegalStateException("Cannot open output stream for $uriString")
        }

        try {
            // A failure to notify observers is logged but does not fail the write.
            resolver.notifyChange(uri, null)
        } catch (e: Exception) {
            Log.w("PdfStorage", "notifyChange failed for $uriString: ${e.message}")
        }
    }

    /**
     * Probe whether the content URI can currently be read and written.
     * Returns `[canRead, canWrite]`.
     */
    fun probeContentUriAccess(resolver: ContentResolver, uriString: String): BooleanArray {
        val uri = Uri.parse(uriString)
        val canRead = try {
            // A null stream from the resolver counts as unreadable.
            resolver.openInputStream(uri)?.use { true } ?: false
        } catch (e: Exception) {
            Log.w("PdfStorage", "probe read failed for $uriString: ${e.message}")
            false
        }
        val canWrite = canWriteContentUri(resolver, uri)
        return booleanArrayOf(canRead, canWrite)
    }

    private fun canWriteContentUri(resolver: ContentResolver, uri: Uri): Boolean {
        try {
            // Opening with "rw" without truncation, and the fallback "wa" append stream, test
            // writability without altering existing content, since nothing is written.
            resolver.openFileDescriptor(uri, "rw")?.use { return true }
        } catch (e: Exception) {
            Log.w("PdfStorage", "probe write PFD failed for $uri: ${e.message}")
        }
        try {
            resolver.openOutputStream(uri, "wa")?.use { return true }
        } catch (e: Exception) {
            Log.w("PdfStorage", "probe write stream failed for $uri: ${e.message}")
        }
        return false
    }

    fun canWriteDeviceFile(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        return try {
            val file = File(path)
            file.exists() && file.isFile && file.canWrite()
        } catch (_: Exception) {
            false
        }
    }

    fun isUnderAppSandbox(context: Context, path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        // Canonical paths resolve symlinks and .. segments before comparing; the trailing slash
        // test stops a sibling such as files2 from matching files.
        val target = File(path).canonicalPath
        val appDir = appDocumentsDir(context).canonicalPath
        return target == appDir || target.startsWith("$appDir/")
    }

    /**
     * For prefix "doc" the result is doc_ followed by a random UUID string.
     */
    fun newRefId(prefix: String): String = "${prefix}_${UUID.randomUUID()}"
}
