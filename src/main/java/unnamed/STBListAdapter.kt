/*
 * Shows profiles in plain Android list rows, labelling each by its name or, failing that, its uid.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** The profiles list: one row per profile of [store], showing its name. */
class STBListAdapter(context: Context, @JvmField val store: ProfileStore) :
  ArrayAdapter<Any?>(context, android.R.layout.simple_list_item_1) {

  /**
   * The root of simple_list_item_1 is a TextView, so the cast holds; items that are not a Profile
   * keep ArrayAdapter's toString text.
   */
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
    (super.getView(position, convertView, parent) as TextView).apply {
      (getItem(position) as? Profile)?.let { text = it.name ?: it.getUuid() }
    }
}
