/*
 * The wizard's first page: two text fields prefilled from the ProfileWizard activity, and a
 * continue button. onContinue copies the fields back into the wizard and advances it, so the
 * wizard, not the fragment, holds the entered values across steps.
 */
package com.telvovia.stbemu.wizards

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.omnotv.app.omno.globe.R
import unnamed.ClickActionListener
import unnamed.ProfileWizard

/** The wizard's first step: profile name and portal URL, then "continue" (ClickActionListener 2). */
@Suppress("DEPRECATION")
class CreateProfileStep1Fragment : Fragment() {
  lateinit var nameField: EditText
  lateinit var urlField: EditText

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val context = activity as ProfileWizard
    // Prefilled from the wizard so that coming back to this step shows what was entered before.
    nameField = EditText(context).apply { setHint(R.string.profile_name); setText(context.profileName) }
    urlField = EditText(context).apply { setHint(R.string.portal_url); setText(context.portalUrl) }
    return LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      addView(nameField)
      addView(urlField)
      addView(Button(context).apply {
        setText(R.string.wizard_continue)
        setOnClickListener(ClickActionListener(this@CreateProfileStep1Fragment, 2))
      })
    }
  }

  /** Hands the entered name and URL to the wizard and goes to the next step. */
  fun onContinue() {
    val wizard = activity as ProfileWizard
    // Both fields are read here, so onContinue needs onCreateView to have run first; before that,
    // the lateinit fields throw.
    wizard.profileName = nameField.text.toString()
    wizard.portalUrl = urlField.text.toString()
    wizard.advance()
  }
}
