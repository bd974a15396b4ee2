/*
 * Holds the quick menu's views, built in code: a button type for its entries and a binding whose
 * single ListView carries the dynamic list.
 */
package com.telvovia.stb.emu.core.ui.impl

import android.content.Context
import android.widget.Button
import android.widget.ListView

/** A button of the quick menu; one may open a dynamic list of items. */
class QuickMenuButton(context: Context) : Button(context)

/** The quick menu over an activity: its dynamic list. */
class ActivityQuickMenu(context: Context) {
    val binding = Binding(context)

    class Binding(context: Context) {
        val dynamicList = ListView(context)
    }
}
