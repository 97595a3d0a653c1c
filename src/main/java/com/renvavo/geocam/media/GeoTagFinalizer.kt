package com.renvavo.geocam.media

import com.renvavo.geocam.geocode.AddressResolver
import com.renvavo.geocam.map.TileMapRenderer
import com.renvavo.geocam.stamp.PhotoStamper
import com.renvavo.geocam.stamp.StampData
import com.renvavo.geocam.weather.WeatherProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a captured (raw) file into its final, geo-tagged, published form, either
 * with a fix or without one.
 *
 * Pipeline for a photo:
 *   resolve address + weather -> stamp raw into final file -> write EXIF -> enrich -> publish
 * For a video, a deferred location is written into the final file as metadata.
 */
class GeoTagFinalizer(
    internal val repository: MediaRepository,
    private val addressResolver: AddressResolver,
    private val weatherProvider: WeatherProvider,
    private val mapRenderer: TileMapRenderer,
    private val stamper: PhotoStamper,
    private val publisher: MediaPublisher,
) {

    /** Finalize [item] with a resolved [fix], then enrich and publish it. */
    suspend fun finalizeWithFix(item: MediaItem, fix: GeoFix): MediaItem = withContext(Dispatchers.IO) {
        val out = repository.fileOf(item)
        var enriched = item.copy(status = GeoStatus.TAGGED, fix = fix)

        when (item.type) {
            MediaType.PHOTO -> {
                val address = addressResolver.resolve(fix.latitude, fix.longitude)
                // A null lookup keeps existing address fields. Weather is fetched only if none is
                // stored.
                enriched = enriched.copy(
                    address = address?.address ?: enriched.address,
                    placeTitle = address?.title ?: enriched.placeTitle,
                    weather = enriched.weather ?: weatherProvider.current(fix.latitude, fix.longitude),
                )
                stampPhoto(enriched) // reads rawFileOf(item) -> writes final out
                // EXIF goes in after stamping because the stamp step writes the final file.
                PhotoExifWriter.write(out, item.captureTimeMs, fix)
            }
            MediaType.VIDEO -> {
                // The location was deferred at capture time; write it into the video now.
                if (fix.deferred) VideoLocationWriter.writeLocation(out, fix.latitude, fix.longitude)
            }
        }
        repository.upsert(enriched)
        // The raw file is deleted only after stamping has read it and the item is saved. A later
        // retry then finds no raw file, so stampPhoto skips it.
        repository.rawFileOf(item).delete() // done with the raw source
        // The address is usually filled in by now, so enrich mostly just renders the map.
        enriched = enrich(enriched)
        publish(enriched)
    }

    /** Finalize [item] when no fix is available. */
    suspend fun finalizeWithoutFix(item: MediaItem): MediaItem = withContext(Dispatchers.IO) {
        val enriched = item.copy(status = GeoStatus.NO_LOCATION)
        if (item.type == MediaType.PHOTO) {
            stampPhoto(enriched)
            // Write EXIF without a location.
            PhotoExifWriter.write(repository.fileOf(item), item.captureTimeMs, null)
        }
        repository.upsert(enriched)
        repository.rawFileOf(item).delete()
        publish(enriched)
    }

    /**
     * Enrichment separate from the capture->save->publish path: reverse-geocode the
     * address, then render the map snapshot. Safe to call repeatedly; both steps skip
     * when already done. Returns the updated item.
     */
    suspend fun enrich(item: MediaItem): MediaItem {
        val fix = item.fix ?: return item // nothing to map without a location
        var updated = item

        // 1) reverse geocode (fills address + place title)
        if (updated.address == null || updated.placeTitle == null) {
            addressResolver.resolve(fix.latitude, fix.longitude)?.let {
                updated = updated.copy(
                    address = updated.address ?: it.address,
                    placeTitle = updated.placeTitle ?: it.title,
                )
            }
        }

        // 2) map snapshot
        if (repository.mapFileOf(updated) == null) {
            val mapOut = repository.mapFileFor(item.id)
            val ok = mapRenderer.renderToFile(
                fix.latitude, fix.longitude, fix.accuracyM, SNAPSHOT_SIZE_PX, mapOut,
            )
            // If rendering fails, mapFileName stays unset, so the next enrich call tries again.
            if (ok) updated = updated.copy(mapFileName = mapOut.name)
        }

        // The item is saved only when a step changed it, so repeat calls cost no write.
        if (updated != item) repository.upsert(updated)
        return updated
    }

    internal suspend fun stampPhoto(item: MediaItem) {
        val raw = repository.rawFileOf(item)
        // With no raw file, the final file is left untouched rather than failing.
        if (!raw.exists()) return
        stamper.stamp(raw, repository.fileOf(item), StampData.fromItem(item), item.captureTimeMs)
    }

    internal suspend fun publish(item: MediaItem): MediaItem {
        // This makes repeat calls a no-op once a URI is stored.
        if (item.publishedUri != null) return item // already published
        val finalFile = repository.fileOf(item)
        // A null URI returns the item unpublished, so a later call can retry.
        val uri = publisher.publish(finalFile, item) ?: return item
        val published = item.copy(publishedUri = uri.toString())
        repository.upsert(published)
        return published
    }

    companion object {
        const val SNAPSHOT_SIZE_PX = 384
    }
}
