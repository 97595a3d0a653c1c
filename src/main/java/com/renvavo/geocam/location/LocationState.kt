package com.renvavo.geocam.location

import android.location.Location

/**
 * Everything the UI needs to know about getting a position, as one sealed type.
 */
sealed interface LocationState {

    /** No location permission at all. */
    data object NoPermission : LocationState

    /** Permission granted, but location services are switched off in system settings. */
    data object ServicesOff : LocationState

    /** Permission + services on, but no fix has arrived yet. */
    data object Searching : LocationState

    /**
     * A live fix is being delivered.
     *
     * @param approximate true when only COARSE permission was granted, so the fix is
     *   deliberately degraded by Android.
     */
    data class Fix(val location: Location, val approximate: Boolean) : LocationState

    /**
     * The signal dropped. [lastKnown] is the most recent fix we actually received,
     * or null if none arrived.
     */
    data class Lost(val lastKnown: Location?) : LocationState
}
