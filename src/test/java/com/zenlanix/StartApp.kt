/*
 * Starts MainActivity under Robolectric and prints the URL it loaded and its view tree, one line
 * per view.
 */
package com.zenlanix

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app the way its host runs it and prints what it shows: `mvn -B test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Loaded: " + shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        print(activity.findViewById(R.id.root), "")
    }

    /**
     * Recurses with two more spaces per level; a view with no id prints an empty name, and both
     * INVISIBLE and GONE print as hidden.
     */
    private fun print(view: View, indent: String) {
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        val shown = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        println("$indent${view.javaClass.simpleName} $name ($shown)")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
