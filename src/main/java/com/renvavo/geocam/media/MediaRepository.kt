package com.renvavo.geocam.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single source of truth for capture files.
 *
 * All files live in one app-private directory so the gallery list is just a
 * scan of disk state:
 *  - `IMG_*.jpg` and videos      -- the media itself
 *  - `MAP_*.png`                 -- rendered overlay map (images only)
 *  - `<id>.json`                 -- sidecar metadata (there is no database)
 *
 * Deleting an item removes its media, raw photo, map, sidecar and published
 * copy in one operation.
 */
class MediaRepository(context: Context) {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    val mediaDir: File = File(context.filesDir, "media").also { it.mkdirs() }

    private val mutex = Mutex()
    private val _items = MutableStateFlow<List<MediaItem>>(emptyList())
    val items: StateFlow<List<MediaItem>> = _items.asStateFlow()

    /** Load sidecars from disk, skipping unreadable ones and those whose media is missing. */
    suspend fun load() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val loaded = mediaDir.listFiles { f -> f.extension == "json" }
                ?.mapNotNull { f ->
                    runCatching { MediaItem.fromJson(JSONObject(f.readText())) }
                        .onFailure { Log.w(TAG, "Skipping unreadable sidecar ${f.name}", it) }
                        .getOrNull()
                }
                // Only keep entries whose media file is on disk.
                ?.filter { fileOf(it).exists() }
                ?.sortedByDescending { it.captureTimeMs }
                .orEmpty()
            _items.value = loaded
        }
    }

    fun newId(): String = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    fun newPhotoFile(id: String) = File(mediaDir, "IMG_${id}.jpg")

    /** Hidden subdirectory of [mediaDir] holding the raw photo files. */
    private val rawDir: File = File(mediaDir, ".raw").also { it.mkdirs() }

    fun rawPhotoFile(id: String) = File(rawDir, "IMG_${id}.jpg")

    fun rawFileOf(item: MediaItem) = rawPhotoFile(item.id)

    fun newVideoFile(id: String) = File(mediaDir, "VID_${id}.mp4")

    fun mapFileFor(id: String) = File(mediaDir, "MAP_${id}.png")

    fun fileOf(item: MediaItem) = File(mediaDir, item.fileName)

    fun mapFileOf(item: MediaItem): File? =
        item.mapFileName?.let { File(mediaDir, it) }?.takeIf { it.exists() }

    fun get(id: String): MediaItem? = _items.value.find { it.id == id }

    suspend fun upsert(item: MediaItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val target = File(mediaDir, "${item.id}.json")
            val tmp = File(mediaDir, "${item.id}.json.tmp")
            tmp.writeText(item.toJson().toString(2))
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
            _items.value = (_items.value.filterNot { it.id == item.id } + item)
                .sortedByDescending { it.captureTimeMs }
        }
    }

    /** Delete the media, its raw photo, map, sidecar and published copy in one operation. */
    suspend fun delete(item: MediaItem) = withContext(Dispatchers.IO) {
        mutex.withLock {
            fileOf(item).delete()
            rawFileOf(item).delete()
            mapFileOf(item)?.delete()
            File(mediaDir, "${item.id}.json").delete()
            item.publishedUri?.let { runCatching { resolver.delete(Uri.parse(it), null, null) } }
            _items.value = _items.value.filterNot { it.id == item.id }
        }
    }

    private companion object {
        const val TAG = "MediaRepository"
    }
}
