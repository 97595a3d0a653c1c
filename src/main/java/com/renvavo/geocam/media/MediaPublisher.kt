/*
 * Publishes a captured file to the shared MediaStore collection for its type, under a GeoCam
 * subfolder. publish first inserts a row marked pending, then streams the file's bytes into it. It
 * then clears the pending flag so the entry becomes visible. If any step after the insert throws,
 * it deletes the row and returns null, so no empty entry is left behind.
 */
package com.renvavo.geocam.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileInputStream

/**
 * Copies a captured file into the public gallery
 * (`Pictures/GeoCam` or `Movies/GeoCam`) via MediaStore.
 */
class MediaPublisher(context: Context) {
    /**
     * The resolver comes from the application context, so this object does not keep an Activity
     * alive.
     */
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    fun publish(file: File, item: MediaItem): Uri? {
        // A PHOTO maps to the images collection, image/jpeg and the Pictures directory. A VIDEO
        // maps to the video collection, video/mp4 and Movies.
        val (collection: Uri, mime: String, relativeDir: String) = when (item.type) {
            MediaType.PHOTO -> Triple(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "image/jpeg",
                Environment.DIRECTORY_PICTURES,
            )
            MediaType.VIDEO -> Triple(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                "video/mp4",
                Environment.DIRECTORY_MOVIES,
            )
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // For a photo this gives "Pictures/GeoCam".
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativeDir/GeoCam")
            put(MediaStore.MediaColumns.DATE_TAKEN, item.captureTimeMs)
            // While IS_PENDING is 1, other apps do not see the entry during the copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        // If the insert fails, no row exists, so there is nothing to clean up.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            // error() throws inside the try, so the catch below still deletes the inserted row.
            val stream = resolver.openOutputStream(uri) ?: error("Could not open output stream")
            stream.use { out ->
                FileInputStream(file).use { it.copyTo(out) }
            }
            val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, ready, null, null)
            uri
        } catch (e: Exception) {
            Log.w("MediaPublisher", "Publishing ${file.name} failed", e)
            // runCatching keeps a failed delete from replacing the original error. The caller gets
            // null either way.
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }
}
