/*
 * Posts the page's messages on the XtNative and XtPlayer channels through the shadowed
 * WebViewCompat listeners, then idles the main looper so the work they post runs. It checks the
 * playback service, its notification, wake lock and timeouts, the picture-in-picture auto-enter
 * flag, and the mini player's moves between root and miniChrome. PlaybackHub is reset before each
 * activity is built, because its state outlives a test. The picture-in-picture feature is switched
 * on before onCreate runs.
 */
package com.zenlanix

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.zenlanix.features.browser.KeepAliveWebView
import com.zenlanix.features.playback.PlaybackHub
import com.zenlanix.features.playback.PlaybackService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 8-10: the page's messages enter through the app's own listeners. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowPipActivityClient::class, ShadowScriptWebView::class])
class PlaybackTest {
    private val activity = run {
        PlaybackHub.reset()
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val web = activity.findViewById<KeepAliveWebView>(R.id.webView)

    /**
     * Idling afterwards runs whatever the listener posted to the main thread.
     */
    private fun state(json: String) {
        ShadowWebViewCompat.post(web, "XtNative", json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun playback_pageStateRunsTheServiceWhoseButtonsReachThePage() {
        // A playing state makes the main view keep itself visible and starts PlaybackService.
        state("""{"hasVideo":true,"playing":true,"title":"Song","author":"Band"}""")
        assertTrue(web.keepVisible())
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component!!.className)

        // The service's foreground notification shows the title and a Pause and a Close action.
        val service = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Pause", "Close"), notification.actions.map { it.title.toString() })

        // A state change every 40 minutes still keeps the CPU awake past the first lock's hour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(40))
        state("""{"hasVideo":true,"playing":true,"title":"Next","author":"Band"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30))
        // The second state came 40 minutes in, and 70 minutes in the wake lock is still held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Delivering the Pause action's intent ends in the pause command being run in the main
        // page.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.__xtCmd&&__xtCmd('pause')", shadowOf(web).lastEvaluatedJavascript)
        service.destroy()
    }

    @Test
    fun playback_serviceEndsOnStopNoVideoOrHalfAnHourPaused() {
        // Paused for 29 minutes the service keeps running; at 30 it stops itself.
        state("""{"hasVideo":true,"playing":false}""")
        val paused = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertFalse(shadowOf(paused.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(paused.get()).isStoppedBySelf)
        paused.destroy()

        // ACTION_STOP stops it at once.
        val stopped = Robolectric.buildService(PlaybackService::class.java).create()
            .withIntent(Intent(PlaybackService.ACTION_STOP)).startCommand(0, 1)
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf)
        stopped.destroy()

        val ended = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        // A state without video stops the running service.
        state("""{"hasVideo":false}""")
        assertTrue(shadowOf(ended.get()).isStoppedBySelf)
        ended.destroy()
    }

    @Test
    fun pip_autoEntersOnlyWhilePlaying() {
        // The auto-enter flag follows playing: on while playing, off once paused.
        state("""{"hasVideo":true,"playing":true}""")
        assertTrue(ShadowPipActivityClient.lastParams!!.isAutoEnterEnabled)
        state("""{"hasVideo":true,"playing":false}""")
        assertFalse(ShadowPipActivityClient.lastParams!!.isAutoEnterEnabled)
    }

    @Test
    fun miniPlayer_minimizeFloatsTheVideoTapExpandsCloseRetires() {
        val root = activity.findViewById<ViewGroup>(R.id.root)
        val mini = activity.findViewById<View>(R.id.miniChrome)
        shadowOf(web).pushEntryToHistory("https://m.youtube.com/")
        shadowOf(web).pushEntryToHistory("https://m.youtube.com/watch?v=abcdefghijk")
        state("""{"hasVideo":true,"playing":true}""")
        // A minimize with id and time; a one-second idle lets the 200 ms animation finish.
        ShadowWebViewCompat.post(web, "XtPlayer", """{"action":"minimize","v":"abcdefghijk","t":42}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The main view now sits in miniChrome, the hub's active source is MINI and still playing,
        // and the spare view at root index 0 loaded the return page.
        assertSame(mini, web.parent)
        assertEquals(View.VISIBLE, mini.visibility)
        assertEquals(PlaybackHub.MINI, PlaybackHub.activeSource)
        assertTrue(PlaybackHub.state.playing)
        val other = root.getChildAt(0) as KeepAliveWebView
        assertNotSame(web, other)
        assertEquals("https://m.youtube.com/", shadowOf(other).lastLoadedUrl)

        // Tapping the overlay brings the view back into root, hides miniChrome and the spare, and
        // makes MAIN active again.
        activity.findViewById<View>(R.id.miniTapOverlay).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(root, web.parent)
        assertEquals(View.GONE, mini.visibility)
        assertEquals(View.GONE, other.visibility)
        assertEquals(PlaybackHub.MAIN, PlaybackHub.activeSource)

        // A second minimize reuses the existing spare, which shows again.
        ShadowWebViewCompat.post(web, "XtPlayer", """{"action":"minimize","v":"abcdefghijk"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertSame(mini, web.parent)
        assertEquals(View.VISIBLE, other.visibility)
        // Close pauses the page, loads about:blank and hides both the view and miniChrome, leaving
        // the spare shown.
        activity.findViewById<View>(R.id.miniClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertTrue((Shadow.extract(web) as ShadowScriptWebView).scripts.contains("window.__xtCmd&&__xtCmd('pause')"))
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.GONE, mini.visibility)
        assertEquals(View.VISIBLE, other.visibility)
    }
}
