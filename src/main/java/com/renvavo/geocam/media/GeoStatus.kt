package com.renvavo.geocam.media

/** Lifecycle of a capture's geo tag. */
enum class GeoStatus { TAGGED, PENDING, NO_LOCATION }
