/*
 * Forwards a switch's new state to the key-mapping screen's reloadKeys, so the key list follows
 * the switch.
 */
package unnamed

import android.widget.CompoundButton
import com.telvovia.stbemu.keymap.KeymapActivity

/** Switch listener on [target], the action chosen by [blockSelector]: 1 reloads the key screen. */
class CheckedChangeListener(
  @JvmField val target: Any?,
  @JvmField val blockSelector: Int,
) : CompoundButton.OnCheckedChangeListener {
  /**
   * A target that is not a KeymapActivity makes this throw ClassCastException.
   */
  override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
    (target as KeymapActivity).reloadKeys(isChecked)
  }
}
