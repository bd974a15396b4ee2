// Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaSource.Factory: holds the parts ExoPlayer2
// reads (short-named a..k) while it builds a unnamed.HlsSource.
package androidx.media3.exoplayer.hls

import unnamed.DrmManager
import unnamed.HlsExtractors
import unnamed.MediaDataSourceFactory
import unnamed.PlaylistParserSource

class HlsMediaSource {
    class Factory(val a: MediaDataSourceFactory) {
        /**
         * Reading this before it is assigned throws; media3's Factory starts with a default
         * extractor factory.
         */
        lateinit var b: HlsExtractors
        val c: Any? = null
        lateinit var d: PlaylistParserSource
        val f: Any? = null
        val g = DrmManager
        val h: Any? = null
        val i: Any? = null
        val j: Any? = null
        val k: Any? = null
    }
}
