// Stand-in for media3's androidx.media3.exoplayer.dash.DashMediaSource.Factory: holds the parts ExoPlayer2
// reads (short-named a..f) while it builds a unnamed.DashSource.
package androidx.media3.exoplayer.dash

import unnamed.DrmManager
import unnamed.ManifestReader

class DashMediaSource {
    /**
     * Both arguments are dropped; media3's Factory keeps them to build sources.
     */
    class Factory(chunkSourceFactory: Any?, manifestDataSourceFactory: Any?) {
        val a = DrmManager
        val b: Any? = null
        val c: Any? = null
        val d: Any? = null
        val e: Any? = null
        var f: ManifestReader? = null
    }
}
