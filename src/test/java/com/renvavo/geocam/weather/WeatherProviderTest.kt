/*
 * Checks the weather provider against a local server that serves a forecast file, including
 * conditional requests. The test points the provider at the server through a system property and
 * sets the instrumented clock to now. It reads once, then changes the file twice, moving the clock
 * an hour on before each further read.
 */
package com.renvavo.geocam.weather

import android.os.SystemClock
import com.renvavo.geocam.Host
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// The weather package is instrumented so that its clock is Robolectric's, set to now and moved on.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.renvavo.geocam.weather"])
class WeatherProviderTest {

    @Test
    fun readsTheForecastAndKeepsItWhileTheServerAnswersNotModified() = runBlocking {
        val forecast = File.createTempFile("forecast", ".json")
        // A temp copy, since the test rewrites it.
        File("stubs/weather-server/forecast.json").copyTo(forecast, overwrite = true)
        // The server URL is passed in through this system property.
        System.setProperty("geocam.weather.url", Host.weatherServer(forecast))
        // Starts the instrumented clock at the real current time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        val weather = Host.app.container.weatherProvider

        val first = weather.current(59.9139, 10.7522)
        // The third figure is the file's 3.1 multiplied by 3.6.
        assertEquals(Weather(5.2, 81, 3.1 * 3.6, 3), first)

        // Changed but not newer: the server answers 304 and the reading stays.
        val modified = forecast.lastModified()
        forecast.writeText(forecast.readText().replace("5.2", "9.9"))
        // With the old date restored, the new 9.9 must not reach the reading.
        forecast.setLastModified(modified)
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        assertEquals(first, weather.current(59.9139, 10.7522))

        // Two seconds newer, more than the one-second resolution of HTTP dates, so the server
        // sends the changed file.
        forecast.setLastModified(modified + 2_000L)
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // An exact comparison, since the value is parsed from the same text.
        assertEquals(9.9, weather.current(59.9139, 10.7522)!!.temperatureC, 0.0)
    }
}
