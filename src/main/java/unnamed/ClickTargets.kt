/*
 * Declares the small interfaces a click listener talks to, one per action, so each target exposes
 * only the view or handler that its action needs.
 */
package unnamed

import android.widget.EditText

/** Something ClickActionListener 0 closes. */
fun interface OnCloseAction {
  fun close()
}

/** A search box ClickActionListener 1 clears. */
interface SearchField {
  val inputView: EditText?
  fun refresh()
}

/** A password box whose text ClickActionListener 5 shows or hides. */
interface PasswordToggle {
  val passwordField: EditText?
  fun refresh()
}

/**
 * As a fun interface it can be written as a Kotlin lambda.
 */
fun interface ActionHandler {
  fun perform()
}

/** Something whose action ClickActionListener 9 performs. */
fun interface ActionHost {
  fun getActionHandler(): ActionHandler
}

/** Something whose GUI manager hears a button click (ClickActionListener's default case). */
interface GuiManagerHost {
  val guiManager: GuiManager
}
