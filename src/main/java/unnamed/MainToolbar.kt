package unnamed

import android.content.Context
import android.util.AttributeSet
import android.widget.Toolbar

/** The main screen's toolbar. */
class MainToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
