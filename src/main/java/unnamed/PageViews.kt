/*
 * Views for placing a page: a PageView sets its position by x and y, and a ScrollContainer hands
 * out its first child as the view to lay out.
 */
package unnamed

import android.content.Context
import android.widget.FrameLayout

/** A view whose layout can be requested (any View answers requestLayout). */
interface LayoutTarget {
    fun requestLayout()
}

/** A page shown in a ScrollContainer, placed by its left and top position. */
class PageView(context: Context) : FrameLayout(context), LayoutTarget {
    fun setPosition(left: Int, top: Int) {
        // x and y include translation, so setPosition(100, 50) draws the page at those coordinates
        // within its parent without a new layout pass.
        x = left.toFloat()
        y = top.toFloat()
    }
}

/** Holds the page being laid out: its first child. */
class ScrollContainer(context: Context) : FrameLayout(context) {
    /**
     * Null when there is no child or the first child is not a LayoutTarget; any other children are
     * ignored.
     */
    fun layoutTarget(): LayoutTarget? = if (childCount > 0) getChildAt(0) as? LayoutTarget else null
}
