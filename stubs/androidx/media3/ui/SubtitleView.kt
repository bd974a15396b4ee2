// Stand-in for media3's androidx.media3.ui.SubtitleView: a plain view that draws no cues
// (a() and b() are media3's default style and font size calls).
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SubtitleView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun a() {}

    fun b() {}

    fun setCues(cues: List<*>?) = invalidate()
}
