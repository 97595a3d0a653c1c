// Stands in for MapLibre's geographic point.
package org.maplibre.android.geometry

/** A point in degrees. */
class LatLng(val latitude: Double, val longitude: Double)
