package com.renvavo.geocam

import android.Manifest
import android.os.Looper
import com.android.providers.media.MediaProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part around the app in tests, as a phone would provide it: granted
 * permissions, the MediaStore provider and a main looper that runs posted work.
 */
object Host {
    val PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    val app: GeoCamApp get() = RuntimeEnvironment.getApplication() as GeoCamApp

    /** Grants [permissions] and registers the MediaStore and weather stand-ins. */
    fun setUp(vararg permissions: String = PERMISSIONS) {
        // Reading weatherUrl starts the server on the first setUp. Later setUps reuse the same
        // URL.
        System.setProperty("geocam.weather.url", weatherUrl)
        shadowOf(app).grantPermissions(*permissions)
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }

    /**
     * Lazy, so one server process serves the whole test JVM.
     */
    private val weatherUrl by lazy { weatherServer(File("stubs/weather-server/forecast.json")) }

    /** Starts the weather stand-in on [forecast] as its own program until exit; its URL format. */
    fun weatherServer(forecast: File): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port "0" lets the server choose a free port. It reports its URL on the first line of
        // stdout.
        val server = ProcessBuilder(java, "stubs/weather-server/WeatherServer.java", "0", forecast.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread(server::destroy))
        // Blocks until the server prints its URL. It returns null if the server exits without
        // printing.
        return server.inputStream.bufferedReader().readLine()
    }

    /** Idles the main looper while IO work runs, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 10_000L, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            // Runs posted main-looper work, then sleeps so IO threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Runs the callbacks posted by the work that made done true.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
