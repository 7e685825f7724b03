// Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks: the
// Downloads collection only. Rows live in Android's SQLite, and each row's bytes in a real file.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The uri argument is ignored, so every insert goes into the downloads table and gets a
     * Downloads URI, whereas the system's MediaStore picks the collection from the URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, database { it.insertOrThrow(TABLE, null, values) })

    /** Answers a copy of the rows, so that the database can be closed. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        onRows(uri, selection, selectionArgs) { where, args ->
            database { database ->
                database.query(TABLE, projection, where, args, null, null, sortOrder).use { rows ->
                    MatrixCursor(rows.columnNames).apply { while (rows.moveToNext()) addRow(Array(rows.columnCount, rows::getString)) }
                }
            }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        onRows(uri, selection, selectionArgs) { where, args -> database { it.update(TABLE, values, where, args) } }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        query(uri, arrayOf(MediaStore.MediaColumns._ID), selection, selectionArgs, null).use { rows ->
            while (rows.moveToNext()) fileOf(rows.getLong(0)).delete()
        }
        return onRows(uri, selection, selectionArgs) { where, args -> database { it.delete(TABLE, where, args) } }
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val exists = query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null).use { it.count == 1 }
        if (!exists) throw FileNotFoundException("No download at $uri")
        return ParcelFileDescriptor.open(fileOf(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    }

    /** A row URI (…/downloads/ID) narrows the given selection to that row. */
    private fun <T> onRows(uri: Uri, selection: String?, selectionArgs: Array<String>?, block: (String?, Array<String>?) -> T): T {
        if (uri.pathSegments.size < 3) return block(selection, selectionArgs)
        val where = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return block(where, arrayOf(uri.lastPathSegment!!) + selectionArgs.orEmpty())
    }

    private fun <T> database(block: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openOrCreateDatabase(context!!.getDatabasePath("media.db").apply { parentFile?.mkdirs() }, null).use { database ->
            database.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                    "mime_type TEXT, relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0)",
            )
            block(database)
        }

    /**
     * Bytes are kept in a file named by the row id, so relative_path and _display_name never
     * decide where they are stored, unlike MediaStore, which places the file by them.
     */
    private fun fileOf(id: Long) = File(Environment.getExternalStorageDirectory(), ".media").apply { mkdirs() }.resolve(id.toString())

    private companion object {
        const val TABLE = "downloads"
    }
}
