/*
 * Shows the mobile site in WebView surfaces and joins the ad blocker, tablet layout, player
 * scripts, picture-in-picture and the mini player around them. onCreate first builds the shared
 * helpers, which surface() reads, and only then wraps the layout's WebView as the main surface. It
 * gives MiniPlayerController a factory for a second surface that is built only when asked for.
 * Playback state from PlaybackHub passes through onState to the picture-in-picture controller and
 * the playback service. The Shorts setting is read again at each resume and pushed into every
 * surface, and each surface also runs it after every page it loads.
 */
package com.zenlanix

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenlanix.features.adblock.Adblock
import com.zenlanix.features.browser.FullscreenChromeClient
import com.zenlanix.features.browser.KeepAliveWebView
import com.zenlanix.features.browser.YouTubeLocale
import com.zenlanix.features.browser.YouTubeWebViewClient
import com.zenlanix.features.layout.TabletLayout
import com.zenlanix.features.playback.PipController
import com.zenlanix.features.playback.PlaybackBridge
import com.zenlanix.features.playback.PlaybackHub
import com.zenlanix.features.playback.PlaybackService
import com.zenlanix.features.playback.PlaybackState
import com.zenlanix.features.player.FloatingMiniWindow
import com.zenlanix.features.player.MiniPlayerController
import com.zenlanix.features.player.PlayerScripts
import com.zenlanix.features.player.YouTubeSurface
import com.zenlanix.features.rules.RulesRepository
import org.json.JSONObject

/** The launcher: the mobile site in full-screen WebView surfaces, with every feature joined. */
class MainActivity : Activity() {

    /**
     * These are all assigned in onCreate before the first surface() call, which reads chrome,
     * adblock, tablet and player.
     */
    private lateinit var chrome: FullscreenChromeClient
    private lateinit var adblock: Adblock
    private lateinit var tablet: TabletLayout
    private lateinit var player: PlayerScripts
    private lateinit var pip: PipController
    /**
     * Assigned only after the main surface exists; the minimize callback in surface() reads it
     * when the page calls it, not when the surface is built.
     */
    private lateinit var controller: MiniPlayerController
    /** Read again at each resume, so a change made in SettingsActivity applies on return. */
    private var showShorts = false

    /**
     * A property, so onDestroy can remove the same function object that onCreate added; a new
     * lambda there would be a different object.
     */
    private val onState: (PlaybackState) -> Unit = { state ->
        pip.onStateChanged(state)
        PlaybackService.startIfNeeded(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val root = findViewById<FrameLayout>(R.id.root)
        chrome = FullscreenChromeClient(this, findViewById(R.id.fullscreenContainer))
        // The rules in use come from loadLocal now; the background refresh only stores what it
        // downloads, so a newer set takes effect at the next start.
        val rules = RulesRepository(this, BuildConfig.RULES_BASE_URL)
        val set = rules.loadLocal()
        adblock = Adblock(set.rulesJson, set.script)
        rules.refreshInBackground()
        tablet = TabletLayout(this)
        player = PlayerScripts(this)
        pip = PipController(this)
        // The layout's WebView becomes the surface that reports under PlaybackHub.MAIN.
        val main = surface(findViewById(R.id.webView), PlaybackHub.MAIN)
        val miniChrome = findViewById<ViewGroup>(R.id.miniChrome)
        // The factory runs on demand: it adds a fresh KeepAliveWebView at index 0 of root, beneath
        // every other child, and wraps it as a surface under PlaybackHub.SPARE.
        controller = MiniPlayerController(main, FloatingMiniWindow(root, miniChrome)) {
            val web = KeepAliveWebView(this)
            root.addView(web, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            surface(web, PlaybackHub.SPARE)
        }
        findViewById<View>(R.id.miniTapOverlay).setOnClickListener { controller.expand() }
        findViewById<View>(R.id.miniClose).setOnClickListener { controller.close() }
        PlaybackHub.addListener(onState)

        // Runs before the first load; after start a PREF cookie exists for the site.
        YouTubeLocale.apply()
        main.web.loadUrl(HOME_URL)
    }

    /** Set up [web] as a surface playing under [source]: settings, page scripts and clients. */
    private fun surface(web: KeepAliveWebView, source: String): YouTubeSurface {
        // mediaPlaybackRequiresUserGesture = false lets the page start playback without a tap.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        // The bridge reports this WebView's playback under source and wakes the view before it
        // plays.
        val bridge = PlaybackBridge(this, web, source, beforePlay = web::wakeForPlayback)
        // The view is kept visible for as long as its bridge reports playing.
        web.keepVisible = { bridge.isPlaying }
        val surface = YouTubeSurface(web, bridge)
        // Scripts that the WebView could not register for document start run at each page start.
        val pageStart = listOfNotNull(
            adblock.attach(web),
            tablet.attach(web),
            bridge.attach(),
            player.attach(web) { controller.minimize(returnUrl()) },
        ).joinToString("\n").ifEmpty { null }
        // After each page, history is cleared once if the surface asked for it, and then the
        // Shorts style is applied again, because the new document may not hold it yet.
        web.webViewClient = YouTubeWebViewClient(this, adblock::intercept, pageStart) {
            if (surface.clearHistoryOnNextPage) {
                surface.clearHistoryOnNextPage = false
                web.clearHistory()
            }
            web.evaluateJavascript(shortsScript(), null)
        }
        web.webChromeClient = chrome
        return surface
    }

    /** The page the viewer goes back to from the main surface, else the home page. */
    private fun returnUrl(): String {
        val history = controller.main.web.copyBackForwardList()
        return history.getItemAtIndex(history.currentIndex - 1)?.url ?: HOME_URL
    }

    /** Adds, or empties, the style that hides Shorts, delivered like TabletLayout's CSS. */
    private fun shortsScript(): String =
        """
            (function () {
              var st = document.getElementById('xt-shorts');
              if (!st) {
                var root = document.head || document.documentElement;
                if (!root) return;
                st = document.createElement('style');
                st.id = 'xt-shorts';
                root.appendChild(st);
              }
              st.textContent = ${JSONObject.quote(if (showShorts) "" else HIDE_SHORTS_CSS)};
            })();
        """.trimIndent()

    /**
     * The setting is read before the script is built, because shortsScript() quotes the current
     * showShorts.
     */
    override fun onResume() {
        super.onResume()
        showShorts = SettingsActivity.showShorts(this)
        val script = shortsScript()
        // Every surface the controller holds gets the script, so a hidden or minimized page
        // follows the setting too.
        controller.all().forEach { it.web.evaluateJavascript(script, null) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts in order: it first leaves fullscreen video, then steps back in the main
        // surface's history, and only then lets the activity handle it.
        val web = controller.main.web
        when {
            chrome.isFullscreen -> chrome.exitFullscreen()
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The current hub state decides what picture-in-picture does when the user leaves.
        pip.onUserLeaveHint(PlaybackHub.state)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        controller.setPipMode(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        PlaybackHub.removeListener(onState)
        // Only a finishing activity stops the service and clears the hub; a destroy without
        // finishing leaves both as they are.
        if (isFinishing) {
            PlaybackService.stop(this)
            PlaybackHub.reset()
        }
        // The controller is torn down in every case, after the listener is gone.
        controller.destroy()
        super.onDestroy()
    }

    private companion object {
        const val HOME_URL = "https://m.youtube.com/"
        /**
         * Hides the Shorts shelves, lockups, the pivot-bar item and links under /shorts; with
         * showShorts true the style is emptied rather than removed.
         */
        const val HIDE_SHORTS_CSS = "ytm-reel-shelf-renderer, ytm-shorts-lockup-view-model, " +
            "ytm-pivot-bar-item-renderer:has(.pivot-shorts), a[href^=\"/shorts\"] { display: none !important; }"
    }
}
