/*
 * Moves video behind or in front of the JS API's UI. Type 0 detaches it on the main thread, and
 * type 1 attaches it to the UI manager's parent view. Each also updates the player's front flag.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class VideoOnFrontTask(
    private val type: Int,
    private val api: StbJsApi
) {

    /**
     * type: 0 - back, 1 - front
     */
    fun run(): Int {
        if (this.type == 0) {
            api.scope.launch(Dispatchers.Main) {
                api.detachVideo()
            }
            api.getMediaPlayer()?.isOnFront = false
            return 0
        }
        if (this.type == 1) {
            val frameLayout = api.uiManager.getParentView()
            if (frameLayout != null) {
                api.scope.launch(Dispatchers.Main) {
                    api.attachVideo(frameLayout)
                }
            } else {
                // Without a parent view nothing is attached, yet the player is still marked as in
                // front.
                Timber.w("Video parent not set")
            }
            api.getMediaPlayer()?.isOnFront = true
            return 0
        }
        // Any other type changes nothing.
        return 0
    }
}
