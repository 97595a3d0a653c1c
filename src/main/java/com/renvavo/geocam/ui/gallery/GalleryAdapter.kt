/*
 * Binds each MediaItem to an ItemMediaBinding row: the media thumbnail and map snapshot come as
 * files from MediaRepository and load through Coil, while the timestamp, coordinates, place text
 * and colored status line are built from the item's fields with Formatters. GeoStatus chooses both
 * the map placeholder text and the status label. Rows call back on click and long click, and for
 * TAGGED items that still lack a snapshot or address; DiffUtil matches rows by id.
 */
package com.renvavo.geocam.ui.gallery

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.renvavo.geocam.R
import com.renvavo.geocam.databinding.ItemMediaBinding
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.media.MediaRepository
import com.renvavo.geocam.media.MediaType
import com.renvavo.geocam.util.Formatters

/**
 * ListAdapter showing, per capture:
 *   - a thumbnail of the media file itself
 *   - a small map snapshot of where it was taken, when one exists
 *   - timestamp, place title, address and the coordinates;
 *     or the deferred-fix note / "no location was available".
 */
class GalleryAdapter(
    private val repository: MediaRepository,
    private val onClick: (MediaItem) -> Unit,
    private val onLongClick: (MediaItem) -> Unit,
    private val onNeedsEnrichment: (MediaItem) -> Unit
) : ListAdapter<MediaItem, GalleryAdapter.Holder>(Diff) {

    class Holder(val b: ItemMediaBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: Holder, position: Int) {
        val item = getItem(position)
        val b = h.b
        val ctx = b.root.context

        b.thumb.load(repository.fileOf(item))
        b.videoBadge.isVisible = item.type == MediaType.VIDEO

        // Small map of where it was taken, if the repository has one.
        val snapshot = repository.mapFileOf(item)
        if (snapshot != null) {
            b.mapSnapshot.load(snapshot)
            b.mapPlaceholder.isVisible = false
        } else {
            // Cancels any in-flight Coil load and clears the image, since a recycled row may still
            // hold, or be about to receive, the previous item's snapshot.
            b.mapSnapshot.dispose()
            b.mapSnapshot.setImageDrawable(null)
            b.mapPlaceholder.isVisible = true
            b.mapPlaceholder.text = ctx.getString(
                when (item.status) {
                    // A TAGGED item with no snapshot yet shows a loading note, which pairs with
                    // the enrichment request below.
                    GeoStatus.TAGGED -> R.string.map_loading
                    GeoStatus.PENDING -> R.string.geo_pending
                    GeoStatus.NO_LOCATION -> R.string.geo_none
                }
            )
        }
        /**
         * Fires on every bind while either one is missing, so rebinding the same row requests
         * enrichment again until the repository supplies both.
         */
        if (item.status == GeoStatus.TAGGED && (snapshot == null || item.address == null)) {
            // Map snapshot or address still missing: ask for enrichment.
            onNeedsEnrichment(item)
        }

        b.timestamp.text = Formatters.timestamp(item.captureTimeMs)

        val fix = item.fix
        b.coords.text = fix?.let { Formatters.coords(it.latitude, it.longitude) } ?: "—"

        // Place title as the first line, the address below it; duplicates dropped.
        val placeLines = listOfNotNull(item.placeTitle, item.address).distinct()
        val placeText = placeLines.joinToString("\n")
        b.address.text = placeText
        /**
         * Hidden when both title and address are null, because joining an empty list gives an
         * empty string.
         */
        b.address.isVisible = placeText.isNotEmpty()

        val (statusText, statusColor) = when (item.status) {
            GeoStatus.TAGGED -> when {
                fix != null && fix.deferred -> {
                    // Delay between capture and the later fix; for example, a fix 90,000 ms after
                    // capture reads as 1 min, and a negative gap reads as 0 s.
                    val wait = fix.fixTimeMs - item.captureTimeMs
                    ctx.getString(R.string.geo_deferred, Formatters.duration(wait)) to R.color.status_wait
                }
                // Falls through to the no-accuracy label when the fix is null or has no accuracy.
                fix != null && fix.accuracyM != null ->
                    ctx.getString(R.string.geo_tagged, Formatters.distance(fix.accuracyM)) to R.color.status_ok
                else -> ctx.getString(R.string.geo_tagged_no_acc) to R.color.status_ok
            }
            GeoStatus.PENDING -> ctx.getString(R.string.geo_pending) to R.color.status_wait
            GeoStatus.NO_LOCATION -> ctx.getString(R.string.geo_none) to R.color.status_error
        }
        b.geoStatus.text = statusText
        b.geoStatus.setTextColor(ContextCompat.getColor(ctx, statusColor))

        b.root.setOnClickListener { onClick(item) }
        b.root.setOnLongClickListener { onLongClick(item); true }
    }

    private object Diff : DiffUtil.ItemCallback<MediaItem>() {
        /**
         * Rows match by id, and contents compare with ==, so any changed field rebinds the row.
         */
        override fun areItemsTheSame(a: MediaItem, b: MediaItem) = a.id == b.id
        override fun areContentsTheSame(a: MediaItem, b: MediaItem) = a == b
    }
}
