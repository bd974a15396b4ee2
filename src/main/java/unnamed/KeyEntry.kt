/*
 * One line of the key-mapping list, for example "KEYCODE_MENU (long press) → KEYCODE_HOME", or
 * just the key name when there is no long press and no action.
 */
package unnamed

/** A row of the key-mapping screen. */
class KeyEntry(val keyName: String, val actionName: String?, val longPress: Boolean) {
  override fun toString() =
    keyName + (if (longPress) " (long press)" else "") + (if (actionName != null) " \u2192 $actionName" else "")
}
