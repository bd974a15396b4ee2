/*
 * Builds the player settings screen in code as one button, whose clicks go to a
 * ClickActionListener holding this fragment; MpvPlayerSettingsFragment is the separate screen for
 * the MPV player.
 */
package com.telvovia.stbemu.prefs.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.omnotv.app.omno.globe.R
import unnamed.BasePreferenceFragment
import unnamed.ClickActionListener

/** Player settings: a button opening the MPV player's settings (ClickActionListener 7). */
class PlayerSettingsFragment : BasePreferenceFragment() {
  /**
   * The view is built in onCreateView rather than from a preference resource.
   */
  override fun getPreferenceXml() = 0

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    Button(requireActivity()).apply {
      id = R.id.mpv_settings_button
      setText(R.string.mpv_player_settings)
      setOnClickListener(ClickActionListener(this@PlayerSettingsFragment, 7))
    }
}

/** The MPV player's settings screen (opened from PlayerSettingsFragment). */
class MpvPlayerSettingsFragment : BasePreferenceFragment() {
  override fun getPreferenceXml() = 0
}
