// Stand-in for media3's androidx.media3.exoplayer.rtsp.RtspMediaSource.Factory: the user agent (a) and
// timeout (b) ExoPlayer2 passes on to a unnamed.RtspSource.
package androidx.media3.exoplayer.rtsp

class RtspMediaSource {
    class Factory {
        /**
         * Null until set; media3 starts with its own user agent.
         */
        var a: String? = null
        val b: Any? = null
    }
}
