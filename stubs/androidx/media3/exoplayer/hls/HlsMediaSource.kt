// Stand-in for media3's androidx.media3.exoplayer.hls.HlsMediaSource.Factory: holds the parts ExoPlayer2
// reads (obfuscated a..k) while it builds a unnamed.HlsSource.
package androidx.media3.exoplayer.hls

import unnamed.DrmManager
import unnamed.HlsExtractors
import unnamed.MediaDataSourceFactory
import unnamed.PlaylistParserFactory
import unnamed.PlaylistParserSource

class HlsMediaSource {
    class Factory(val a: MediaDataSourceFactory) {
        var b: HlsExtractors = HlsExtractors(0)
        val c: Any? = null
        var d: PlaylistParserSource = PlaylistParserFactory(0, 0)
        val f: Any? = null
        val g = DrmManager
        val h: Any? = null
        val i: Any? = null
        val j: Any? = null
        val k: Any? = null
    }
}
