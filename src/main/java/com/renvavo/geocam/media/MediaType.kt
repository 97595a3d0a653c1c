package com.renvavo.geocam.media

/** Photo or video. */
enum class MediaType { PHOTO, VIDEO }
