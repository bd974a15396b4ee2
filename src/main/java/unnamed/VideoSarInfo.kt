package unnamed

/** A video track's sample aspect ratio: VLC gives num/den, mpv a ratio. */
class VideoSarInfo(
    val num: Int,
    val den: Int,
    val isEstimated: Boolean = false,
    val isValid: Boolean = num != 0 && den != 0,
) {
    constructor(ratio: Number) : this((ratio.toDouble() * 10000).toInt(), 10000)
}
