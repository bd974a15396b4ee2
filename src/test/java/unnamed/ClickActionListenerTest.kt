/*
 * Checks that ClickActionListener acts on its target by selector. Selector 0 closes, 1 clears a
 * search field and refreshes, 5 toggles password masking, 6 runs a Runnable, 9 runs the handler an
 * ActionHost gives, and 10 toggles the overlay's toolbar. Each click passes a fresh plain View,
 * and the calls string records which targets acted.
 */
package unnamed

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.omnotv.app.omno.globe.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClickActionListenerTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun click(target: Any?, selector: Int) = ClickActionListener(target, selector).onClick(View(context))

    @Test
    fun eachSelectorActsOnItsTarget() {
        var calls = ""
        // A null target does nothing and throws nothing.
        click(null, 0)
        click(OnCloseAction { calls += "close " }, 0)
        click(Runnable { calls += "run " }, 6)
        click(ActionHost { ActionHandler { calls += "action " } }, 9)
        val field = EditText(context).apply { setText("secret"); setSelection(3) }
        // Without an input view, refresh is not called, so "none " never joins calls.
        click(object : SearchField { override val inputView: EditText? = null; override fun refresh() { calls += "none " } }, 1)
        click(object : SearchField { override val inputView = field; override fun refresh() { calls += "search " } }, 1)
        assertEquals("close run action search ", calls)
        // The field's text was cleared before its refresh.
        assertEquals("", field.text.toString())

        field.setText("secret")
        field.transformationMethod = PasswordTransformationMethod.getInstance()
        field.setSelection(3)
        val toggle = object : PasswordToggle { override val passwordField = field; override fun refresh() { calls += "toggle" } }
        // Unmasks the field, keeps the caret at 3 and refreshes. The second click masks it again
        // with the shared PasswordTransformationMethod instance.
        click(toggle, 5)
        assertNull(field.transformationMethod)
        assertEquals(3, field.selectionEnd)
        click(toggle, 5)
        assertEquals(PasswordTransformationMethod.getInstance(), field.transformationMethod)
        assertEquals("close run action search toggletoggle", calls)

        val toolbar = View(context).apply { id = R.id.toolbar }
        // The toolbar is found by its id under the GuiManager's overlay parent.
        val gui = GuiManager().apply { overlayParent = FrameLayout(context).apply { addView(toolbar) } }
        val host = object : GuiManagerHost { override val guiManager = gui }
        click(host, 10)
        assertEquals(View.INVISIBLE, toolbar.visibility)
        click(host, 10)
        assertEquals(View.VISIBLE, toolbar.visibility)
    }
}
