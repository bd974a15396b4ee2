// Stand-in for media3's androidx.media3.common.C (constants) and Format (one track's description; the
// short-named fields k/i/j/h/F/G/A/y are the ones ExoPlayer2 reads).
package androidx.media3.common

import unnamed.FormatBuilder

object C {
    const val TIME_UNSET = -9223372036854775807L
    const val CONTENT_TYPE_DASH = 0
    const val CONTENT_TYPE_SS = 1
    const val CONTENT_TYPE_HLS = 2
    const val CONTENT_TYPE_RTSP = 3
    const val CONTENT_TYPE_OTHER = 4
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_VIDEO = 2
    const val TRACK_TYPE_TEXT = 3
}

class Format(
    val label: String? = null,
    val language: String? = null,
    val sampleMimeType: String? = null,
    val selectionFlags: Int = 0,
    val width: Int = -1,
    val height: Int = -1,
    /** Bitrate. */
    val k: Int = -1,
    /** Channel count. */
    val h: Int = -1,
    /** Frame rate. */
    val y: Float = -1f,
) {
    /**
     * Keeps only the builder's sample MIME type; media3's Format.Builder.build carries every field
     * set.
     */
    constructor(b: FormatBuilder) : this(sampleMimeType = b.sampleMimeType)

    /** Peak bitrate, rotation degrees, sample rate, PCM encoding, pixel width/height ratio: none known here. */
    val i = -1
    val j = 0
    val F = -1
    val G = -1
    val A = 1f
}
