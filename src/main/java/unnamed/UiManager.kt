/*
 * Looks up the main screen's views through a softly held activity, so each lookup gives null when
 * none is set or it has been cleared.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.omnotv.app.omno.globe.R
import java.lang.ref.SoftReference

/** Finds the main screen's video and content views through the activity, held softly. */
class UiManager {
    /**
     * Starts empty, so the getters return null until an activity is assigned.
     */
    var activityRef: SoftReference<Activity> = SoftReference(null)

    /** The video container. */
    fun getVideoView(): View? = activityRef.get()?.findViewById(R.id.video_container)

    /** The content (the portal's web views) in front of or behind the video. */
    fun getContentView(): View? = activityRef.get()?.findViewById(R.id.view_pager_content)

    /** Where a player's video view is attached. */
    fun getParentView(): FrameLayout? = getVideoView() as FrameLayout?
}
