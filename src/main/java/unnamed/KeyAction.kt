/*
 * Converts between key action names and Android key codes. A name is either a number or a KeyEvent
 * constant name, with or without the KEYCODE_ prefix, and is resolved by reflection. Key codes map
 * back to the first matching constant name, or to the number itself. The IGNORE_KEY_ACTION marker
 * uses KEYCODE_UNKNOWN, a code toKeyAction never returns.
 */
package unnamed

import android.view.KeyEvent

/** What a remote key does: the portal receives [keyCode] (an Android key code) as a key press. */
class KeyAction(@JvmField val keyCode: Int) {
  override fun toString() = ActionUtils.keyName(keyCode)
}

object SpecialKeyAction {
  /** Set on key-down for keys that have a long-press action: nothing is sent then. */
  @JvmField val IGNORE_KEY_ACTION = KeyAction(KeyEvent.KEYCODE_UNKNOWN)
}

object ActionUtils {
  /** Action names are KeyEvent's constant names ("KEYCODE_DPAD_UP") or plain key codes ("19"). */
  @JvmStatic
  fun toKeyAction(action: String?): KeyAction? {
    if (action.isNullOrEmpty()) return null
    // Digits are taken as the code directly. Otherwise the prefix is added if missing and the
    // public static field is read, so "DPAD_UP" and "KEYCODE_DPAD_UP" both give 19.
    val code = action.toIntOrNull() ?: try {
      KeyEvent::class.java.getField(if (action.startsWith("KEYCODE_")) action else "KEYCODE_$action").getInt(null)
    } catch (e: ReflectiveOperationException) {
      // A name with no matching KeyEvent field gives null rather than an exception.
      return null
    }
    // Codes must be above KEYCODE_UNKNOWN (0), so "0", negative numbers and the UNKNOWN name all
    // give null.
    return if (code > KeyEvent.KEYCODE_UNKNOWN) KeyAction(code) else null
  }

  @JvmStatic
  fun keyName(keyCode: Int): String =
    KeyEvent::class.java.fields.firstOrNull { it.name.startsWith("KEYCODE_") && it.getInt(null) == keyCode }?.name
      ?: keyCode.toString()
}
