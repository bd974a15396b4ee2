// Stand-in for media3's androidx.media3.exoplayer.smoothstreaming.SsMediaSource.Factory: holds the parts
// ExoPlayer2 reads (short-named a..e) while it builds a unnamed.SmoothSource.
package androidx.media3.exoplayer.smoothstreaming

import unnamed.DrmManager
import unnamed.ManifestReader

class SsMediaSource {
    /**
     * Both arguments are dropped; media3's Factory keeps them to build sources.
     */
    class Factory(chunkSourceFactory: Any?, manifestDataSourceFactory: Any?) {
        val a: Any? = null
        val b = DrmManager
        val c: Any? = null
        val d: Any? = null
        var e: ManifestReader? = null
    }
}
