// Stand-in for media3's androidx.media3.ui.SubtitleView: a plain view that keeps the cues it is given
// (a() and b() are media3's default style and font size calls).
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SubtitleView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var cues: List<*> = emptyList<Any>()
        private set

    fun a() {}

    fun b() {}

    fun setCues(cues: List<*>?) {
        this.cues = cues ?: emptyList<Any>()
        invalidate()
    }
}
