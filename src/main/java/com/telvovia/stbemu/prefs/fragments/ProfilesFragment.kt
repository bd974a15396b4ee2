/*
 * Shows an add-profile button above the list of stored profiles, which is read once from the
 * host's profile store when the view is created. Tapping a row opens that profile by its UUID
 * through ProfileNavigator.
 */
package com.telvovia.stbemu.prefs.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.AppSettings
import unnamed.BasePreferenceFragment
import unnamed.ClickActionListener
import unnamed.Profile
import unnamed.ProfileNavigator
import unnamed.STBListAdapter

/** The profiles list (a tap opens the profile) with "add profile" (ClickActionListener 8); hosted by AppSettings. */
class ProfilesFragment : BasePreferenceFragment() {
  override fun getPreferenceXml() = 0

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val activity = requireActivity()
    // The fragment must be hosted by AppSettings, and any other host fails this cast; AppSettings
    // sets the store before its superclass creates fragments.
    val store = (activity as AppSettings).profileRepository
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(Button(activity).apply {
        id = R.id.add_profile_button
        setText(R.string.add_profile)
        setOnClickListener(ClickActionListener(this@ProfilesFragment, 8))
      })
      addView(ListView(activity).apply {
        id = R.id.stb_profile_list
        adapter = STBListAdapter(activity, store).apply { addAll(store.getAllProfiles()) }
        // adapter here is the ListView's own, so i indexes the profiles added above, in the
        // store's order.
        setOnItemClickListener { _, _, i, _ -> ProfileNavigator.openProfile(activity, (adapter.getItem(i) as Profile).getUuid()) }
      })
    }
  }
}
