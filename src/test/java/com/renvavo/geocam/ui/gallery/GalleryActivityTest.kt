/*
 * Drives the gallery screen under Robolectric against captures saved through the app repository.
 * The save helper writes a photo and its record before start builds the activity. The card helper
 * reads the binding of the list row at a position, so that row must be laid out by then. Tests
 * cover ordering and card text, the empty state, opening a viewer, deleting by long click, and
 * filling in the address and map of a tagged capture.
 */
package com.renvavo.geocam.ui.gallery

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.renvavo.geocam.AppStartTest.Companion.savedPhoto
import com.renvavo.geocam.Host
import com.renvavo.geocam.R
import com.renvavo.geocam.media.GeoFix
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {
    /**
     * A getter, so it follows the container of the current Host.setUp.
     */
    private val repo get() = Host.app.container.repository
    /**
     * One shared fix at 59.9109 N, 10.7502 E, used for tagged items.
     */
    private val fix = GeoFix(59.9109, 10.7502, 8f, null, 1_000L, "gps", false)

    /** A photo on disk, changed by [edit] and saved through the repository. */
    private fun save(id: String, timeMs: Long, status: GeoStatus, edit: (MediaItem) -> MediaItem = { it }) =
        edit(savedPhoto(repo.mediaDir, id, timeMs, status)).also { runBlocking { repo.upsert(it) } }

    private fun start(): GalleryActivity =
        Robolectric.buildActivity(GalleryActivity::class.java).setup().get().also { Host.idleUntil { true } }

    private fun GalleryActivity.card(i: Int) =
        (findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(i) as GalleryAdapter.Holder).b

    @Test
    fun savedCapturesAreShownNewestFirst() {
        Host.setUp()
        save("old", 1_000L, GeoStatus.NO_LOCATION)
        // The map file is created before saving, so the card finds it and hides the placeholder.
        repo.mapFileFor("new").createNewFile()
        save("new", 2_000L, GeoStatus.TAGGED) { it.copy(fix = fix, address = "Karl Johans gate 1", mapFileName = "MAP_new.png") }

        val a = start()
        assertEquals("Karl Johans gate 1", a.card(0).address.text.toString())
        // Coordinates are shown to six decimals with hemisphere letters.
        assertEquals("59.910900° N, 10.750200° E", a.card(0).coords.text.toString())
        assertFalse(a.card(0).mapPlaceholder.isVisible)
        // The older capture has no location and shows the none status.
        assertEquals(a.getString(R.string.geo_none), a.card(1).geoStatus.text.toString())
        assertFalse(a.findViewById<View>(R.id.empty).isVisible)
    }

    @Test
    fun emptyStateWithoutCapturesAndBackFinishes() {
        Host.setUp()
        val a = start()
        assertTrue(a.findViewById<View>(R.id.empty).isVisible)
        assertFalse(a.findViewById<View>(R.id.list).isVisible)
        // The toolbar's navigation button is its first ImageButton child.
        a.findViewById<Toolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun clickOpensTheCaptureInAViewerOrSaysThereIsNone() {
        Host.setUp()
        save("p", 1_000L, GeoStatus.NO_LOCATION)
        val a = start()
        // Starting an intent that no activity resolves now fails, so the first click finds no
        // viewer and falls back to the toast.
        shadowOf(Host.app).checkActivities(true)
        a.card(0).root.performClick()
        assertEquals(a.getString(R.string.no_viewer), ShadowToast.getTextOfLatestToast())

        val viewer = ComponentName("org.viewer", "org.viewer.View")
        shadowOf(Host.app.packageManager).apply {
            addActivityIfNotPresent(viewer)
            // Registers a viewer for ACTION_VIEW of image/jpeg with the default category, which
            // implicit activity intents need.
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "image/jpeg").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        a.card(0).root.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The file is shared through the app's FileProvider under the media path.
        assertEquals(Uri.parse("content://com.renvavo.geocam.fileprovider/media/IMG_p.jpg"), started.data)
        assertEquals("image/jpeg", started.type)
        // The viewer is granted read access to that URI.
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun longClickDeletesAfterConfirming() {
        Host.setUp()
        val item = save("p", 1_000L, GeoStatus.NO_LOCATION)
        val a = start()
        a.card(0).root.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Deletion finishes asynchronously, so the test waits for an empty list before checking
        // the files.
        Host.idleUntil { repo.items.value.isEmpty() }
        assertFalse(repo.fileOf(item).exists())
        // The JSON sidecar named after the id is removed too.
        assertFalse(repo.mediaDir.resolve("p.json").exists())
    }

    @Test
    fun taggedCaptureIsEnrichedWithMapAndAddress() {
        Host.setUp()
        shadowOf(Host.app.container.addressResolver.geocoder).setFromLocation(
            listOf(Address(Locale.US).apply { featureName = "Oslo S"; setAddressLine(0, "Jernbanetorget 1, Oslo") }),
        )
        // Tagged with a fix but with no address or map, so the gallery must fetch both.
        save("t", 1_000L, GeoStatus.TAGGED) { it.copy(fix = fix) }
        val a = start()

        // The address shown joins the feature name and the address line with a newline.
        Host.idleUntil { a.card(0).address.text.toString() == "Oslo S\nJernbanetorget 1, Oslo" }
        // A map file now exists for the stored item.
        assertTrue(repo.mapFileOf(repo.get("t")!!) != null)
    }
}
