/*
 * Drives MainActivity through Robolectric as the app starts it and checks each feature through the
 * views, WebView shadow and clients it sets up. Each test builds a fresh activity with a full
 * setup, so onCreate and onResume have already run. started is kept so that a test can pause and
 * resume that same activity.
 */
package com.zenlanix

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import android.widget.Switch
import com.zenlanix.features.browser.KeepAliveWebView
import com.zenlanix.features.rules.RuleSet
import com.zenlanix.features.rules.RulesRepository
import com.zenlanix.stubs.RulesServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 1-7 and 11, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the lifecycle through resume, so the Shorts script has already been evaluated.
     */
    private val started = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = started.get()
    private val web = activity.findViewById<KeepAliveWebView>(R.id.webView)
    /**
     * A getter, so each use reads the client currently set on the WebView.
     */
    private val client get() = shadowOf(web).webViewClient

    @Test
    fun start_opensTheSiteFullScreen() {
        assertEquals("https://m.youtube.com/", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fullscreenContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.miniChrome).visibility)
    }

    @Test
    fun adblock_blocksAdRequestsAndGivesThePageItsRules() {
        // A 204 response means the request was blocked; null means the WebView loads it normally.
        assertEquals(204, client.shouldInterceptRequest(web, request("https://googleads.g.doubleclick.net/x"))!!.statusCode)
        assertEquals(204, client.shouldInterceptRequest(web, request("https://www.youtube.com/pagead/conversion"))!!.statusCode)
        assertNull(client.shouldInterceptRequest(web, request("https://m.youtube.com/watch?v=abc")))
        // The page-start script carries the rules, so the bundled rules must name doubleclick.net.
        client.onPageStarted(web, "https://m.youtube.com/", null)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"doubleclick.net\""))
    }

    @Test
    fun rules_downloadIsStoredForTheNextStart() {
        val bundle = File.createTempFile("bundle", ".json")
        // Version 7 with one host suffix; the script keeps the config placeholder, which RuleSet
        // requires.
        bundle.writeText(RuleSet.toBundle(RuleSet(7, """{"version":7,"blockHostSuffixes":["ads.example"]}""",
            "var config = /*__XT_CONFIG__*/null;", RuleSet.Source.REMOTE)))
        // Port 0 lets the server pick a free port, read back through baseUrl().
        RulesServer(bundle.toPath(), 0).use { server ->
            val repository = RulesRepository(activity, server.baseUrl())
            repository.refreshInBackground()
            // The first refresh downloads and stores version 7; loadLocal is polled until it shows
            // it.
            waitFor { repository.loadLocal().version == 7 }
            // A second refresh finds nothing new: the server answers 304, logged under "ZenlaNix",
            // and the stored set now reads as CACHE.
            repository.refreshInBackground()
            waitFor { ShadowLog.getLogsForTag("ZenlaNix").any { "(304)" in it.msg } }
            assertEquals(RuleSet.Source.CACHE, repository.loadLocal().source)
        }
        // A new activity reads the stored set, so the downloaded suffix ads.example is blocked.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nextWeb = next.findViewById<KeepAliveWebView>(R.id.webView)
        assertEquals(204, shadowOf(nextWeb).webViewClient.shouldInterceptRequest(nextWeb, request("https://ads.example/a"))!!.statusCode)
    }

    @Test
    fun links_internalStayExternalOpenOutsideIntentDropped() {
        // false keeps an internal link in the WebView; true means the client handled it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.youtube.com/watch?v=abc")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/page")))
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(activity).nextStartedActivity.data)
        // A site /redirect link is not loaded inside; the started intent's path is /redirect.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://m.youtube.com/redirect?x=1")))
        assertEquals("/redirect", shadowOf(activity).nextStartedActivity.data!!.path)
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fullscreen_videoFillsTheContainerInLandscapeUntilBack() {
        val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
        val video = View(activity)
        // The custom view moves into the fullscreen container and the activity asks for sensor
        // landscape; Back then takes it out and hides the container.
        shadowOf(web).webChromeClient.onShowCustomView(video) {}
        assertSame(container, video.parent)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.GONE, container.visibility)
    }

    @Test
    fun locale_prefCookieIsSet() {
        assertTrue(CookieManager.getInstance().getCookie("https://m.youtube.com").contains("PREF="))
    }

    @Test
    fun tabletLayout_cssReachesThePage() {
        client.onPageStarted(web, "https://m.youtube.com/", null)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("xt-layout"))
    }

    @Test
    fun settings_showShortsSwitchDecidesWhetherThePageHidesShorts() {
        // At start, showShorts is false, so the last script carries the hiding CSS.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("display: none"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Clicking the row toggles the switch on, which saves true.
        settings.findViewById<View>(R.id.rowShowShorts).performClick()
        assertTrue(settings.findViewById<Switch>(R.id.switchShowShorts).isChecked)
        // The resume reads true again and empties the style, so the last script no longer contains
        // the rule.
        started.pause().resume()
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("display: none"))
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}

/**
 * A main-frame GET with a gesture and no headers, enough for the client's intercept and override
 * paths.
 */
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
