// Stand-in for the system's external storage documents provider, which Robolectric lacks: document
// ids "primary:<path>" name files under the device's external storage folder. It answers a document
// URI's query, type, open and rename as a documents provider does. (Robolectric's resolver calls the
// pre-O query form, which DocumentsProvider refuses, so this is a plain ContentProvider.)
package com.android.externalstorage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageProvider : ContentProvider() {
    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)
        val row = columns.map { column ->
            when (column) {
                Document.COLUMN_DOCUMENT_ID -> DocumentsContract.getDocumentId(uri)
                Document.COLUMN_DISPLAY_NAME -> file.name
                Document.COLUMN_SIZE -> file.length()
                Document.COLUMN_MIME_TYPE -> getType(uri)
                Document.COLUMN_FLAGS -> if (file.canWrite()) Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_RENAME else 0
                else -> null
            }
        }
        return MatrixCursor(columns).apply { addRow(row) }
    }

    /**
     * Any file not ending in .pdf gets application/octet-stream here, while the system provider
     * derives the type from the file's extension.
     */
    override fun getType(uri: Uri): String = if (fileOf(uri).name.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.renameDocument: renames the file and answers the renamed document's URI. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != DocumentsContract.METHOD_RENAME_DOCUMENT || extras == null) return super.call(method, arg, extras)
        val source = fileOf(extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!)
        val target = File(source.parentFile, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        if (target.exists() || !source.renameTo(target)) throw IllegalStateException("Cannot rename ${source.name} to ${target.name}")
        val renamed = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + target.relativeTo(root).path)
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, renamed) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("Insert not supported")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("Update not supported")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("Delete not supported")

    /**
     * Only regular files resolve, so a folder's id throws FileNotFoundException in this stub,
     * while the system provider also serves folders.
     */
    private fun fileOf(uri: Uri): File =
        File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:")).takeIf { it.isFile } ?: throw FileNotFoundException("No document at $uri")

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
