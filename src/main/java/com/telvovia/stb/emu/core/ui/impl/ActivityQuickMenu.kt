package com.telvovia.stb.emu.core.ui.impl

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

/** A button of the quick menu; one may open a dynamic list of items. */
open class QuickMenuButton(context: Context) : Button(context)

/** The quick menu over an activity: its buttons and, below them, the dynamic list. */
open class ActivityQuickMenu(context: Context) {
    val binding = Binding(context)

    class Binding(context: Context) {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val dynamicList = ListView(context).also { root.addView(it) }
    }
}
