/*
 * Lists the repository's items in a list that follows its items flow, switching to an empty view
 * when there are none. The adapter gets three callbacks. Opening goes through a FileProvider URI
 * with a read grant, deleting runs only after a dialog, and enrichment runs at most once per item
 * id at a time, tracked in enriching.
 */
package com.renvavo.geocam.ui.gallery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvavo.geocam.R
import com.renvavo.geocam.container
import com.renvavo.geocam.databinding.ActivityGalleryBinding
import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.media.MediaType
import kotlinx.coroutines.launch

/**
 * The saved captures, newest first. A click opens one in a viewer, a long click
 * deletes it after confirming, and tagged items still missing their map or
 * address are enriched as they are shown.
 */
class GalleryActivity : AppCompatActivity() {

    private lateinit var b: ActivityGalleryBinding

    /** Ids of the items whose enrichment is running. */
    private val enriching = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.toolbar.setNavigationOnClickListener { finish() }

        val adapter = GalleryAdapter(container.repository, ::open, ::confirmDelete, ::enrich)
        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter
        // Each emission replaces the adapter's list and toggles list against empty view;
        // collection ends with the lifecycle scope.
        lifecycleScope.launch {
            container.repository.items.collect { items ->
                adapter.submitList(items)
                b.list.isVisible = items.isNotEmpty()
                b.empty.isVisible = items.isEmpty()
            }
        }
    }

    private fun open(item: MediaItem) {
        val uri = FileProvider.getUriForFile(this, AUTHORITY, container.repository.fileOf(item))
        // Exhaustive over MediaType, so a new type fails to compile here until it gets a MIME
        // type.
        val mime = when (item.type) {
            MediaType.PHOTO -> "image/jpeg"
            MediaType.VIDEO -> "video/mp4"
        }
        // The read grant lets the chosen viewer open this app's private file through the URI.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_viewer, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed; the delete then runs in the
     * lifecycle scope.
     */
    private fun confirmDelete(item: MediaItem) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_title)
            .setMessage(R.string.delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch { container.repository.delete(item) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun enrich(item: MediaItem) {
        // add returns false for an id already running, so repeated binds of the same row start no
        // second enrichment.
        if (!enriching.add(item.id)) return
        lifecycleScope.launch {
            // Failures are logged, not thrown, so the id is removed either way and a later bind
            // can try again.
            runCatching { container.finalizer.enrich(item) }
                .onFailure { Log.w(TAG, "Enrichment failed for ${item.id}", it) }
            // lifecycleScope runs on the main thread, so every add and remove on the set happens
            // there.
            enriching.remove(item.id)
        }
    }

    private companion object {
        const val TAG = "GalleryActivity"
        const val AUTHORITY = "com.renvavo.geocam.fileprovider"
    }
}
