// Stands in for MapLibre's map style; the snapshot stand-in draws no tiles, so it only keeps
// the URI.
package org.maplibre.android.maps

/** A map style. */
class Style {

    /** Builds a style from a style URI. */
    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }
}
