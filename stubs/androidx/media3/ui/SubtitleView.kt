// Stand-in for media3's androidx.media3.ui.SubtitleView: a plain view that draws no cues.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SubtitleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Does nothing; media3 applies the system caption style.
     */
    fun setUserDefaultStyle() {}

    fun setUserDefaultTextSize() {}

    fun setCues(cues: List<*>?) = invalidate()
}
