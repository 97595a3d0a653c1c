// Stands in for MapLibre's entry point, which loads the native renderer that cannot run here.
package org.maplibre.android

import android.content.Context

/** The app's one MapLibre instance. */
class MapLibre private constructor() {

    companion object {
        private val instance = MapLibre()

        /** Returns the instance; without a native renderer there is nothing to set up. */
        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance
    }
}
