/*
 * Creates the dependency container when the process starts and supplies Coil's image loader; the
 * Context extension lets any context reach that single container through the application context.
 */
package com.renvavo.geocam

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder

class GeoCamApp : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this).also { it.start() }
    }

    /** Coil loader that can decode video frames. */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(VideoFrameDecoder.Factory()) }
            .crossfade(true)
            .build()
}

/**
 * Reading this before GeoCamApp.onCreate has run throws, because the lateinit container is not yet
 * set.
 */
val Context.container: AppContainer
    get() = (applicationContext as GeoCamApp).container
