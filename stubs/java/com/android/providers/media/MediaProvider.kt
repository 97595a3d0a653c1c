// Stands in for the system MediaStore provider (authority "media"): each inserted item is a
// file under the app's cache dir, at its relative path and display name.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

/** Keeps the published copies as files and their columns in memory. */
class MediaProvider : ContentProvider() {

    private val rows = mutableMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(row(uri) ?: throw FileNotFoundException("$uri"))
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        val row = row(uri) ?: return 0
        row.putAll(values)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    override fun getType(uri: Uri): String? = row(uri)?.getAsString(MediaColumns.MIME_TYPE)

    /**
     * This stub answers every query with null, whereas the system provider returns a cursor.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    @Synchronized
    private fun row(uri: Uri) = rows[ContentUris.parseId(uri)]

    /**
     * Files are kept under the app's cache dir at RELATIVE_PATH, not in shared storage as with the
     * system provider.
     */
    private fun fileOf(row: ContentValues) = File(
        File(context!!.cacheDir, row.getAsString(MediaColumns.RELATIVE_PATH)),
        row.getAsString(MediaColumns.DISPLAY_NAME),
    )
}
