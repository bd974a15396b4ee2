/*
 * A RecyclerView adapter showing each key mapping as one line of text built by KeyEntry.toString.
 * toKeyEntry turns a stored mapping into a row and normalizes both the key and the action into
 * KeyEvent constant names.
 */
package unnamed

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The key-mapping screen's list: one text row per [KeyEntry]. */
class KeyAdapter(@JvmField val datasource: RemoteControlDatasource) : RecyclerView.Adapter<KeyAdapter.Row>() {
  @JvmField val items: MutableList<KeyEntry> = ArrayList()

  class Row(val text: TextView) : RecyclerView.ViewHolder(text)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
    Row(TextView(parent.context).apply { setPadding(24, 16, 24, 16) })

  override fun onBindViewHolder(holder: Row, position: Int) {
    holder.text.text = items[position].toString()
  }

  override fun getItemCount() = items.size

  companion object {
    /** Null when the entry's action is not a known key. */
    @JvmStatic
    fun toKeyEntry(entry: KeymapEntry): KeyEntry? {
      // The return inside the let leaves toKeyEntry with null when an action is present but
      // unknown. A mapping with no action still becomes a row, with no arrow part.
      val action = entry.action?.let { ActionUtils.toKeyAction(it) ?: return null }
      // The action is shown through KeyAction.toString, so a stored "19" appears as
      // "KEYCODE_DPAD_UP".
      return KeyEntry(ActionUtils.keyName(entry.keyCode), action?.toString(), entry.longPress)
    }
  }
}
