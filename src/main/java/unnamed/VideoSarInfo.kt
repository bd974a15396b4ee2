/*
 * Describes a sample aspect ratio, given either as numerator and denominator or as a single
 * number.
 */
package unnamed

/** A video track's sample aspect ratio: VLC gives num/den, mpv a ratio. */
class VideoSarInfo(
    num: Int,
    den: Int,
    isEstimated: Boolean = false,
    isValid: Boolean = false,
) {
    /**
     * The ratio is scaled to a denominator of 10000 and truncated, so 4/3 becomes 13333/10000.
     */
    constructor(ratio: Number) : this((ratio.toDouble() * 10000).toInt(), 10000)
}
