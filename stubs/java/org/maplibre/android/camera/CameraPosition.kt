// Stands in for MapLibre's camera position: where a map looks and how close.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/** The map's center [target] and [zoom] level. */
class CameraPosition private constructor(val target: LatLng?, val zoom: Double) {

    /** Builds a [CameraPosition]. */
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng) = apply { this.target = target }

        fun zoom(zoom: Double) = apply { this.zoom = zoom }

        fun build() = CameraPosition(target, zoom)
    }
}
