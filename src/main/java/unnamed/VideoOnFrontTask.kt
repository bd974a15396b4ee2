package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class VideoOnFrontTask(
    private val type: Int,
    private val ip: StbJsApi
) {

    /**
     * type: 0 - back, 1 - front
     */
    fun run(): Int {
        // isOnFront changes at once, but the detach or attach is posted to the main thread, so the
        // flag leads the view change.
        if (this.type == 0) {
            ip.scope.launch(Dispatchers.Main) {
                ip.detachVideo()
            }
            ip.getMediaPlayer()?.isOnFront = false
            return 0
        }
        if (this.type == 1) {
            val frameLayout = ip.uiManager.getParentView()
            if (frameLayout != null) {
                ip.scope.launch(Dispatchers.Main) {
                    ip.attachVideo(frameLayout)
                }
            } else {
                Timber.w("Video parent not set")
            }
            ip.getMediaPlayer()?.isOnFront = true
            return 0
        }
        // Any type other than 0 or 1 changes nothing and still returns 0.
        return 0
    }
}
