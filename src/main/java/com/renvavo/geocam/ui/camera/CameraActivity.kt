/*
 * Runs the camera screen. Once the camera permission is held, it binds preview, photo and video
 * use cases, together with the stamp effect, on the selected lens, and it rebinds whenever the
 * lens is flipped. Location, heading and capture-orientation listening run only between onStart
 * and onStop. Each capture builds a pending MediaItem from the freshest fix and the live stamp's
 * snapshot before the shutter fires. Once the file is written, the files and item go to
 * CapturedMediaHandler on the lifecycle scope. Photo and video share one binding, so the mode only
 * decides what the shutter does.
 */
package com.renvavo.geocam.ui.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.renvavo.geocam.R
import com.renvavo.geocam.container
import com.renvavo.geocam.databinding.ActivityCameraBinding
import com.renvavo.geocam.media.GeoFix
import com.renvavo.geocam.media.GeoStatus
import com.renvavo.geocam.media.MediaItem
import com.renvavo.geocam.media.MediaType
import com.renvavo.geocam.sensors.HeadingProvider
import com.renvavo.geocam.stamp.VideoStampEffect
import com.renvavo.geocam.ui.gallery.GalleryActivity
import com.renvavo.geocam.util.Formatters
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The camera screen and the app's launcher: a live preview under the geo-stamp overlay,
 * photos and videos that carry where they were taken, flip, zoom and tap to focus.
 */
class CameraActivity : AppCompatActivity() {

    /** The app's container. */
    val app get() = container

    /** The screen's views. */
    lateinit var b: ActivityCameraBinding

    /** The live stamp; a capture carries what it shows. */
    lateinit var stamp: LiveStampController

    /** The photo use case, set once the camera is bound. */
    lateinit var capture: ImageCapture

    /** True once this screen has asked to turn location services on. */
    var autoPromptedLocationSettings = false

    private lateinit var heading: HeadingProvider
    private lateinit var videoStamp: VideoStampEffect
    private lateinit var orientation: CaptureOrientationListener
    private lateinit var video: VideoCapture<Recorder>
    /**
     * Null until the first bind finishes, so focusAt does nothing before then.
     */
    private var camera: Camera? = null
    /**
     * The lens used by the next startCamera; the flip button toggles it between back and front.
     */
    private var selector = CameraSelector.DEFAULT_BACK_CAMERA
    private var videoMode = false
    /**
     * The running recording, or null; whether it is set decides if the shutter starts or stops a
     * recording.
     */
    private var recording: Recording? = null
    /**
     * Kept as one instance so focusAt can remove a pending hide before posting a new one.
     */
    private val hideFocusRing = Runnable { b.focusRing.isVisible = false }

    /**
     * Runs after the permission dialog, whatever mix was granted. It refreshes location only when
     * some location permission was given, then calls startCamera, which rechecks the camera
     * permission and shows or hides the panel.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (app.locationTracker.hasAnyPermission()) app.locationTracker.refresh()
        startCamera()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(b.root)
        heading = HeadingProvider(this)
        // heading is created first because the controller takes it.
        stamp = LiveStampController(b, lifecycleScope, app.addressResolver, app.weatherProvider, app.mapRenderer, heading)
        // The effect gets a function reference, so it reads the stamp's snapshot each time it asks
        // rather than the one at creation.
        videoStamp = VideoStampEffect(this, stamp::snapshot)
        orientation = CaptureOrientationListener(this)
        // The observer block runs each time the screen reaches STARTED and is cancelled when it
        // drops below, matching the onStart and onStop window.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, CameraStateObserver(this@CameraActivity)) }

        b.permissionButton.setOnClickListener {
            // All four are asked for at once; the result callback above handles any combination of
            // grants and refusals.
            permissions.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
        b.modePhoto.setOnClickListener { setVideoMode(false) }
        b.modeVideo.setOnClickListener { setVideoMode(true) }
        // The mode flag, not the binding, decides between taking a photo and starting or stopping
        // a recording.
        b.shutterButton.setOnClickListener { if (videoMode) toggleRecording() else takePhoto() }
        b.flipButton.setOnClickListener {
            // A lens change needs a full rebind, so startCamera follows; it replaces camera and
            // rebuilds the zoom chips.
            selector = if (selector == CameraSelector.DEFAULT_BACK_CAMERA) CameraSelector.DEFAULT_FRONT_CAMERA
            else CameraSelector.DEFAULT_BACK_CAMERA
            startCamera()
        }
        b.galleryButton.setOnClickListener { startActivity(Intent(this, GalleryActivity::class.java)) }
        // Every touch is consumed. Only a finger lift focuses, and performClick keeps
        // accessibility click handling working.
        b.previewView.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_UP) {
                focusAt(e.x, e.y)
                v.performClick()
            }
            true
        }
        // The screen opens in photo mode; startCamera then either binds or shows the permission
        // panel.
        setVideoMode(false)
        startCamera()
    }

    override fun onStart() {
        super.onStart()
        // Started here and stopped in onStop, so location, sensor and orientation listening happen
        // only while the screen is visible.
        app.locationTracker.start()
        heading.start()
        orientation.enable()
    }

    override fun onStop() {
        app.locationTracker.stop()
        heading.stop()
        orientation.disable()
        super.onStop()
    }

    override fun onDestroy() {
        // The same effect is added to every binding made by startCamera, so it is released only
        // once, when the activity ends.
        videoStamp.release()
        super.onDestroy()
    }

    /** Opens the system's location settings. */
    fun promptEnableLocationServices() {
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /** Binds preview, photo and video with the stamp effect, or shows the permission panel. */
    private fun startCamera() {
        val allowed = granted(Manifest.permission.CAMERA)
        b.permissionPanel.isVisible = !allowed
        if (!allowed) return
        // The provider arrives asynchronously. The listener runs on the main executor, where
        // CameraX binding to this lifecycle takes place.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(b.previewView.surfaceProvider)
            // New use cases are built on each bind, so capture and video always belong to the
            // current binding.
            capture = ImageCapture.Builder().build()
            video = VideoCapture.withOutput(Recorder.Builder().build())
            // Unbinding the previous lens's use cases first means only the new group stays bound.
            provider.unbindAll()
            val group = UseCaseGroup.Builder()
                .addUseCase(preview)
                .addUseCase(capture)
                .addUseCase(video)
                .addEffect(videoStamp.effect)
                .build()
            // Binding yields the Camera, which is kept for focusing and handed to showZoom.
            showZoom(provider.bindToLifecycle(this, selector, group).also { camera = it })
        }, ContextCompat.getMainExecutor(this))
    }

    /** One chip per zoom step within the camera's range; the active one and the ratio follow the zoom. */
    private fun showZoom(cam: Camera) {
        val zoom = cam.cameraInfo.zoomState
        b.zoomBar.removeAllViews()
        for (step in ZOOM_STEPS) {
            // A step above the camera's maximum ratio gets no chip. With a maximum of 4, only 1×
            // and 2× appear.
            if (step > zoom.value!!.maxZoomRatio) continue
            b.zoomBar.addView(
                TextView(this, null, 0, R.style.OverlayText).apply {
                    text = "${step.toInt()}×"
                    // The step stored as the tag lets the observer below find the chip for the
                    // current ratio.
                    tag = step
                    setOnClickListener { cam.cameraControl.setZoomRatio(step) }
                },
            )
        }
        // Runs on each zoom change while this activity is active. A chip is highlighted only when
        // the ratio equals its step exactly, so a ratio of 1.5 highlights none. Locale.US keeps
        // the decimal point, giving "2.0×".
        zoom.observe(this) { state ->
            b.zoomReadout.text = "%.1f×".format(Locale.US, state.zoomRatio)
            b.zoomBar.children.forEach {
                it.setBackgroundResource(if (it.tag == state.zoomRatio) R.drawable.bg_zoom_chip_active else 0)
            }
        }
    }

    private fun focusAt(x: Float, y: Float) {
        val cam = camera ?: return
        // The preview's factory maps the tap's view coordinates to a metering point on the camera
        // image.
        cam.cameraControl.startFocusAndMetering(
            FocusMeteringAction.Builder(b.previewView.meteringPointFactory.createPoint(x, y)).build(),
        )
        // Centres the ring on the touch. For example, a 96-pixel ring tapped at x = 300 is shifted
        // by 252.
        b.focusRing.translationX = x - b.focusRing.layoutParams.width / 2f
        b.focusRing.translationY = y - b.focusRing.layoutParams.height / 2f
        b.focusRing.isVisible = true
        // Removing the pending hide first restarts the one-second timer, so the first tap's
        // runnable cannot hide the ring after a second tap.
        b.focusRing.removeCallbacks(hideFocusRing)
        b.focusRing.postDelayed(hideFocusRing, FOCUS_RING_MS)
    }

    /**
     * Only the flag and the backgrounds change. Photo and video stay bound together, so no rebind
     * is needed.
     */
    private fun setVideoMode(on: Boolean) {
        videoMode = on
        b.modePhoto.setBackgroundResource(if (on) 0 else R.drawable.bg_mode_selected)
        b.modeVideo.setBackgroundResource(if (on) R.drawable.bg_mode_selected else 0)
        b.shutterButton.setBackgroundResource(if (on) R.drawable.bg_shutter_video else R.drawable.bg_shutter_photo)
    }

    /** A pending item for [file] with the fix and what the live stamp shows now. */
    private fun newItem(id: String, type: MediaType, file: File, fix: GeoFix?): MediaItem {
        // The first element of the snapshot is the stamp data. The item records what the overlay
        // shows at the press. captureTimeMs is also taken now, and status always starts as
        // PENDING.
        val data = stamp.snapshot().first
        return MediaItem(
            id = id,
            type = type,
            fileName = file.name,
            captureTimeMs = System.currentTimeMillis(),
            status = GeoStatus.PENDING,
            fix = fix,
            address = data.address,
            placeTitle = data.title,
            headingDeg = data.headingDeg,
            weather = data.weather,
        )
    }

    private fun takePhoto() {
        val id = app.repository.newId()
        val raw = app.repository.rawPhotoFile(id)
        val out = app.repository.newPhotoFile(id)
        // The fix is taken at the press. If freshFix gives null, the item has no position and the
        // saved toast says pending instead of tagged.
        val fix = app.locationTracker.freshFix()?.let { GeoFix.from(it, deferred = false) }
        val item = newItem(id, MediaType.PHOTO, out, fix)
        // The flash overlay jumps to full opacity and fades out over FLASH_MS.
        b.flash.alpha = 1f
        b.flash.animate().alpha(0f).setDuration(FLASH_MS)
        // The camera writes to raw; out is only named at this point and is passed on together with
        // raw.
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(raw).build(),
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // The handler is a suspend block launched on the lifecycle scope, so it is
                    // cancelled if the activity is destroyed.
                    lifecycleScope.launch(block = CapturedMediaHandler(raw, out, this@CameraActivity, item, fix))
                    toast(if (fix != null) R.string.saved_tagged else R.string.saved_pending)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.w(TAG, "Photo capture failed", exception)
                    // On failure no item is handed on; the user sees a toast and the error is
                    // logged.
                    toast(R.string.capture_failed)
                }
            },
        )
    }

    private fun toggleRecording() {
        // A second press stops the running recording and returns. recording is cleared at once,
        // while the Finalize event arrives later and resets the shutter and timer.
        recording?.let {
            it.stop()
            recording = null
            return
        }
        val id = app.repository.newId()
        val file = app.repository.newVideoFile(id)
        val location = app.locationTracker.freshFix()
        // The same Location goes into the file's metadata through setLocation and into the item's
        // fix. When it is null, neither has a position.
        val fix = location?.let { GeoFix.from(it, deferred = false) }
        val item = newItem(id, MediaType.VIDEO, file, fix)
        val pending = video.output.prepareRecording(this, FileOutputOptions.Builder(file).setLocation(location).build())
        // Without RECORD_AUDIO the recording still runs, silent rather than refused.
        if (granted(Manifest.permission.RECORD_AUDIO)) pending.withAudioEnabled()
        recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    b.shutterButton.setBackgroundResource(R.drawable.bg_shutter_recording)
                    b.recordingTimer.isInvisible = false
                }
                is VideoRecordEvent.Status -> b.recordingTimer.text =
                    Formatters.clock(TimeUnit.NANOSECONDS.toMillis(event.recordingStats.recordedDurationNanos))
                is VideoRecordEvent.Finalize -> {
                    b.shutterButton.setBackgroundResource(R.drawable.bg_shutter_video)
                    b.recordingTimer.isInvisible = true
                    // Only a recording finalized without error is handed on, with null in place of
                    // a raw file.
                    if (event.hasError()) {
                        Log.w(TAG, "Recording failed", event.cause)
                        toast(R.string.capture_failed)
                    } else {
                        lifecycleScope.launch(block = CapturedMediaHandler(null, file, this, item, fix))
                    }
                }
            }
        }
    }

    /**
     * Checked at call time, so a permission changed in system settings counts on the next call.
     */
    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    private companion object {
        const val TAG = "CameraActivity"
        const val FLASH_MS = 150L
        const val FOCUS_RING_MS = 1_000L
        // Candidate chip ratios; showZoom drops any above the bound camera's maximum.
        val ZOOM_STEPS = floatArrayOf(1f, 2f, 5f)
    }
}
