/*
 * Shares a PDF file with other apps through the system chooser. sharePdf first checks that the
 * path names an existing regular file, otherwise it throws IOException. resolveShareableFile then
 * picks the file to expose: the source itself when its name already matches and the FileProvider
 * can map it, otherwise a copy in the cache under the wanted name. The content URI goes into an
 * ACTION_SEND intent inside a chooser that hides this app's own targets and grants read access to
 * every other matching package before it starts.
 */
package com.example.sg_signature

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

object FileShareHelper {
    /**
     * Copies go in this subfolder of activity.cacheDir; getUriForFile throws for them if the
     * provider does not cover it.
     */
    private const val exportCacheDirName = "share_export"

    fun sharePdf(activity: Activity, filePath: String, title: String?, preferredFileName: String? = null) {
        val source = File(filePath)
        if (!source.exists() || !source.isFile) {
            throw IOException("File does not exist: $filePath")
        }

        // The same authority is used for the check in canShareViaProvider and for the URI below,
        // so both agree on which provider maps the file.
        val authority = "${activity.packageName}.fileprovider"
        val shareableFile = resolveShareableFile(activity, source, authority, preferredFileName)

        val contentUri = FileProvider.getUriForFile(
            activity,
            authority,
            shareableFile,
        )

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_TITLE, shareableFile.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData carries the URI so the read-grant flag applies to it when the chooser
            // forwards the intent.
            clipData = ClipData.newUri(activity.contentResolver, shareableFile.name, contentUri)
        }

        // A null or blank title, e.g. "  ", falls back to the file name, such as "report.pdf".
        val chooserTitle = title?.takeIf { it.isNotBlank() } ?: shareableFile.name
        val chooser = Intent.createChooser(sendIntent, chooserTitle).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val ownPackage = activity.packageName
        val resolvedActivities = activity.packageManager.queryIntentActivities(
            sendIntent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Activities from this app's own package are removed from the chooser, so the app never
        // offers itself as a target.
        val excludedComponents = resolvedActivities
            .filter { it.activityInfo.packageName == ownPackage }
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
            .toTypedArray()
        if (excludedComponents.isNotEmpty()) {
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents)
        }

        // Explicit grants for each other package that resolved the send intent, on top of the
        // intent flags.
        for (resolveInfo in resolvedActivities) {
            val targetPackage = resolveInfo.activityInfo.packageName
            if (targetPackage != ownPackage) {
                activity.grantUriPermission(
                    targetPackage,
                    contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }

        activity.startActivity(chooser)
    }

    private fun resolveShareableFile(
        activity: Activity,
        source: File,
        authority: String,
        preferredFileName: String?,
    ): File {
        // Example: preferredFileName " Signed.pdf " becomes "Signed.pdf"; for source "a.pdf" the
        // names differ and a copy is made. Null or whitespace keeps the source name.
        val desiredName = preferredFileName?.trim()?.takeIf { it.isNotEmpty() } ?: source.name
        if (source.name == desiredName && canShareViaProvider(activity, source, authority)) {
            return source
        }

        val cacheDir = File(activity.cacheDir, exportCacheDirName)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val exportFile = File(cacheDir, desiredName)
        // overwrite = true replaces an earlier export of the same name.
        source.copyTo(exportFile, overwrite = true)
        return exportFile
    }

    private fun canShareViaProvider(activity: Activity, source: File, authority: String): Boolean {
        return try {
            FileProvider.getUriForFile(activity, authority, source)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
