/*
 * Shows a page's fullscreen view in the given container, forces sensor landscape and hides the
 * system bars, then reverses all of this when the page or the app ends fullscreen. The stored view
 * doubles as the fullscreen flag, and the stored callback is used to tell the page its view was
 * removed.
 */
package com.zenlanix.features.browser

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullscreenChromeClient(
    private val activity: Activity,
    private val container: FrameLayout
) : WebChromeClient() {

    private var customView: View? = null
    private var callback: CustomViewCallback? = null

    val isFullscreen: Boolean get() = customView != null

    override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        // A second request while a view is already shown is refused at once by reporting it
        // hidden, so at most one view is attached.
        if (customView != null) {
            cb.onCustomViewHidden()
            return
        }
        customView = view
        callback = cb
        container.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        container.visibility = View.VISIBLE
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setSystemBarsHidden(true)
    }

    override fun onHideCustomView() {
        // Returns early when nothing is shown, so exitFullscreen has no effect outside fullscreen.
        val v = customView ?: return
        container.removeView(v)
        container.visibility = View.GONE
        customView = null
        callback?.onCustomViewHidden()
        callback = null
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setSystemBarsHidden(false)
    }

    fun exitFullscreen() = onHideCustomView()

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        return super.onConsoleMessage(message)
    }

    private fun setSystemBarsHidden(hidden: Boolean) {
        val w: Window = activity.window
        // Content draws behind the bars while they are hidden and is fitted inside them again on
        // exit.
        WindowCompat.setDecorFitsSystemWindows(w, !hidden)
        val ctrl = WindowInsetsControllerCompat(w, w.decorView)
        if (hidden) {
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars come back briefly on a swipe from the screen edge and then hide again.
            ctrl.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            ctrl.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
