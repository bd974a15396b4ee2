package com.telvovia.stbemu.prefs.fragments

import android.widget.TextView
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.openSettings
import com.telvovia.stbemu.activities.screen
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    @Test
    fun showsCopyrightOfThisYearAndVersion() {
        // Settings screen index 5 is the about screen.
        val view = openSettings(5).screen.view!!
        // The year is read at run time, so the check holds in any year.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR), view.findViewById<TextView>(R.id.copyright).text)
        val context = view.context
        assertEquals(context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            view.findViewById<TextView>(R.id.version).text.toString())
    }
}
