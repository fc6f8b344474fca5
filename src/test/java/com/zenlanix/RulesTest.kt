/*
 * Checks the parsers and policies that the features rest on, each called directly with small
 * inputs. Request blocking, rule-set choice, link policy, minimize requests, playback state, the
 * hub's remap and the locale cookie are each covered by one test. The hub test resets the shared
 * hub and removes its listener when done.
 */
package com.zenlanix

import android.net.Uri
import android.os.Looper
import com.zenlanix.features.adblock.AdblockRules
import com.zenlanix.features.adblock.RequestBlocker
import com.zenlanix.features.browser.LinkPolicy
import com.zenlanix.features.browser.YouTubeLocale
import com.zenlanix.features.playback.PlaybackHub
import com.zenlanix.features.playback.PlaybackState
import com.zenlanix.features.player.MinimizeRequest
import com.zenlanix.features.rules.RuleSet
import com.zenlanix.features.rules.RuleSet.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val script = "var c = /*__XT_CONFIG__*/null;"

    @Test
    fun requestBlocker_matchesHostSuffixesAndUrlParts() {
        // Matching ignores case: "Ads.Example" and "/PageAd/" match lowercase hosts and paths.
        val rules = AdblockRules.parse("""{"version":3,"blockHostSuffixes":["Ads.Example"],"blockUrlContains":["/PageAd/"]}""")
        assertEquals(3, rules.version)
        val blocker = RequestBlocker(rules)
        assertTrue(blocker.shouldBlock(Uri.parse("https://ads.example/x")))
        // Suffixes match whole labels: a.ads.example is blocked, badads.example is not.
        assertTrue(blocker.shouldBlock(Uri.parse("https://a.ads.example/x")))
        assertFalse(blocker.shouldBlock(Uri.parse("https://badads.example/x")))
        assertTrue(blocker.shouldBlock(Uri.parse("https://m.youtube.com/pagead/1")))
        // A data: URI is not blocked even though its text holds /pagead/.
        assertFalse(blocker.shouldBlock(Uri.parse("data:text/plain,/pagead/")))
        assertEquals(emptyList<String>(), AdblockRules.parse("{}").blockHostSuffixes)
    }

    @Test
    fun ruleSet_validatesAndPicksTheNewest() {
        // A set is rejected for version 0, for a script without the placeholder, or for rules that
        // are not JSON.
        assertNull(RuleSet.validate("""{"version":0}""", script, Source.BUNDLED))
        assertNull(RuleSet.validate("""{"version":2}""", "no placeholder", Source.BUNDLED))
        assertNull(RuleSet.validate("not json", script, Source.BUNDLED))
        val remote = RuleSet.validate("""{"version":2}""", script, Source.REMOTE)!!
        assertEquals(remote, RuleSet.fromBundle(RuleSet.toBundle(remote), Source.REMOTE))
        // A bundle whose outer version 3 differs from its rules' version 2 is rejected.
        assertNull(RuleSet.fromBundle("""{"version":3,"rules":{"version":2},"script":"$script"}""", Source.REMOTE))
        val cache = remote.copy(source = Source.CACHE)
        val bundled = remote.copy(source = Source.BUNDLED)
        // At equal versions REMOTE wins over CACHE over BUNDLED, and a null is skipped; a higher
        // version wins whatever its source, so bundled version 3 beats remote version 2.
        assertEquals(Source.REMOTE, RuleSet.best(bundled, cache, remote)!!.source)
        assertEquals(Source.CACHE, RuleSet.best(bundled, cache, null)!!.source)
        assertEquals(3, RuleSet.best(remote, bundled.copy(version = 3))!!.version)
    }

    @Test
    fun linkPolicy_keepsOnlyTheSiteAndSignInInside() {
        assertTrue(LinkPolicy.isInternal(Uri.parse("https://m.youtube.com/watch")))
        // accounts.google.co.uk counts as sign-in; accounts.google.example.com does not, and
        // neither does an ftp link to the site.
        assertTrue(LinkPolicy.isInternal(Uri.parse("https://accounts.google.co.uk/signin")))
        assertFalse(LinkPolicy.isInternal(Uri.parse("https://example.com/")))
        assertFalse(LinkPolicy.isInternal(Uri.parse("https://accounts.google.example.com/signin")))
        assertFalse(LinkPolicy.isInternal(Uri.parse("ftp://m.youtube.com/")))
        val plain = Uri.parse("https://m.youtube.com/watch?v=1")
        assertEquals(plain, LinkPolicy.unwrapRedirect(plain))
    }

    @Test
    fun minimizeRequest_acceptsOnlyWellFormedMinimize() {
        // t 90000 is capped at 86400, and the third value is true when muted is absent; a negative
        // t becomes 0.
        assertEquals(MinimizeRequest("abcdefghij_", 86400, true),
            MinimizeRequest.parse("""{"action":"minimize","v":"abcdefghij_","t":90000}"""))
        assertEquals(0, MinimizeRequest.parse("""{"action":"minimize","v":"abcdefghij-","t":-5,"muted":false}""")!!.timeSec)
        // A short id, another action, a missing id or broken JSON each give null.
        assertNull(MinimizeRequest.parse("""{"action":"minimize","v":"short"}"""))
        assertNull(MinimizeRequest.parse("""{"action":"expand","v":"abcdefghijk"}"""))
        assertNull(MinimizeRequest.parse("""{"action":"minimize"}"""))
        assertNull(MinimizeRequest.parse("{"))
    }

    @Test
    fun playbackState_parsesWithDefaultsAndCaps() {
        assertEquals(PlaybackState.NONE, PlaybackState.parse("{}"))
        // A 250-character title is cut to 200; text that is not JSON gives null.
        assertEquals(200, PlaybackState.parse("""{"hasVideo":true,"title":"${"x".repeat(250)}"}""")!!.title.length)
        assertNull(PlaybackState.parse("nope"))
    }

    @Test
    fun playbackHub_remapSwapsAndInactiveSourcesStaySilent() {
        PlaybackHub.reset()
        val seen = mutableListOf<PlaybackState>()
        val listener: (PlaybackState) -> Unit = { seen += it }
        PlaybackHub.addListener(listener)
        val playing = PlaybackState(hasVideo = true, playing = true)
        // An update from MINI while MAIN is active reaches no listener.
        PlaybackHub.update(PlaybackHub.MINI, playing)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<PlaybackState>(), seen)
        val commands = mutableListOf<String>()
        PlaybackHub.setCommandHandler(PlaybackHub.MAIN) { commands += "main:$it" }
        PlaybackHub.setCommandHandler(PlaybackHub.MINI) { commands += "mini:$it" }
        // After the swap with lead MAIN, the playing state is reported to listeners, a command
        // goes to the handler set for MINI, and MINI no longer counts as playing.
        PlaybackHub.remap(mapOf(PlaybackHub.MAIN to PlaybackHub.MINI, PlaybackHub.MINI to PlaybackHub.MAIN), lead = PlaybackHub.MAIN)
        assertEquals(listOf(playing), seen)
        PlaybackHub.command("pause")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("mini:pause"), commands)
        assertFalse(PlaybackHub.isPlaying(PlaybackHub.MINI))
        PlaybackHub.removeListener(listener)
    }

    @Test
    fun youTubeLocale_mergesPrefKeepingOtherKeys() {
        // readPref takes the PREF value out of a cookie string, or "" for null; mergePref replaces
        // hl, appends gl and keeps f1.
        assertEquals("f1=1&hl=en", YouTubeLocale.readPref("a=b; PREF=f1=1&hl=en; c=d"))
        assertEquals("", YouTubeLocale.readPref(null))
        assertEquals("f1=1&hl=vi&gl=VN", YouTubeLocale.mergePref("f1=1&hl=en", mapOf("hl" to "vi", "gl" to "VN")))
    }
}
