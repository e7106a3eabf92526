/*
 * Runs the about screen through create, start and resume. It then checks the action bar title and
 * the version text, and that the back button finishes the activity.
 */
package com.app.vioozerapp.about

import android.view.View
import android.widget.TextView
import com.app.vioozerapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsTitleAndVersionAndBackCloses() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The title and back button are in the action bar's custom view, so they are looked up
        // there, not in the activity layout.
        val bar = activity.supportActionBar!!.customView
        assertEquals("About", bar.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("1.20.1(12974)", activity.findViewById<TextView>(R.id.textView_ver).text.toString())
        bar.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
