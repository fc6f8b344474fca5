package com.zenlanix.features.player

import android.view.View
import com.zenlanix.features.playback.PlaybackHub
import com.zenlanix.features.playback.PlaybackHub.MAIN
import com.zenlanix.features.playback.PlaybackHub.MINI
import com.zenlanix.features.playback.PlaybackHub.SPARE

/**
 * Owns the three YouTube surfaces — one [main] (the site), one floating [mini]
 * (the minimized video kept playing) and one [spare] (a dormant WebView reused
 * by the next minimize) — plus the animation state shared by every
 * mini-player transition.
 *
 * A state machine: it moves WebViews between visibilities and remaps
 * [PlaybackHub] sources.
 *
 * @param initial the main surface.
 * @param window the mini-window's animation and placement policy.
 * @param createSurface builds a fresh surface (used only if a mini is stored
 *   while no spare exists).
 */
class MiniPlayerController(
    initial: YouTubeSurface,
    private val window: MiniWindow,
    private val createSurface: () -> YouTubeSurface,
) {
    /** True while a minimize/expand animation is running. */
    private var animating = false

    var main: YouTubeSurface = initial
        private set

    /** The surface currently floating in the window (the minimized video), if any. */
    var mini: YouTubeSurface? = null
        private set

    /** A dormant surface reused by the next minimize; null when none is standing by. */
    private var spare: YouTubeSurface? = null

    val isActive: Boolean get() = mini != null
    fun all(): List<YouTubeSurface> = listOfNotNull(main, mini, spare)

    /**
     * Shrink [main] into the mini-window and bring up the spare (or a fresh
     * surface) as the new main on [returnUrl]. No-op while a mini is shown or
     * an animation is running.
     */
    fun minimize(returnUrl: String) {
        // Both guards matter: a second minimize while a mini exists would orphan it, and one
        // during an animation would rotate surfaces mid-transition.
        if (isActive || animating) return
        animating = true
        val outgoing = main
        // The spare is consumed here and nulled, so one surface is never held as both main and
        // spare.
        val incoming = spare ?: createSurface()
        spare = null
        // Remap the hub before rebinding the surfaces' sources.
        PlaybackHub.remap(mapOf(
            MAIN to MINI, SPARE to MAIN, MINI to SPARE,
        ), lead = MINI)
        outgoing.playback.setSource(MINI)
        incoming.playback.setSource(MAIN)
        incoming.web.visibility = View.VISIBLE
        // Reload only when the URL differs, so a spare already on the return page keeps its state.
        if (incoming.web.url != returnUrl) {
            // Drop the old back list once the new page has loaded, so history
            // doesn't build up across minimize cycles.
            incoming.clearHistoryOnNextPage = true
            incoming.web.loadUrl(returnUrl)
        }
        // main and mini are swapped before the animation, so isActive is true at once; the
        // animating flag blocks further transitions until the callback runs.
        main = incoming
        mini = outgoing
        window.animateIn(outgoing.web) {
            // PiP is switched on only after the window animation completes.
            outgoing.playback.setPip(true)
            animating = false
        }
    }

    /**
     * Morph the floating video back into [main] and retire the previous main
     * as the spare, keeping its page. No-op while an animation is running or
     * when no mini is shown.
     */
    fun expand() {
        if (animating) return
        val expanding = mini ?: return
        animating = true
        val docked = main
        PlaybackHub.remap(mapOf(
            MINI to MAIN, MAIN to SPARE, SPARE to MINI,
        ), lead = MAIN)
        // Sources mirror the hub remap above: the mini becomes main, the old main becomes spare.
        expanding.playback.setSource(MAIN)
        docked.playback.setSource(SPARE)
        // Drop whatever the hub still holds for the surface that became the spare.
        PlaybackHub.clear(SPARE)
        expanding.playback.setPip(false)
        main = expanding
        // mini clears immediately, but animating stays true until the old main is retired.
        mini = null
        window.animateOut(expanding.web) {
            retire(docked, keepPage = true)
            animating = false
        }
    }

    /**
     * Close [mini] without touching [main]: pause the video, detach its
     * surface from the window and retire it as a blank spare. No-op while an
     * animation is running or when no mini is shown.
     */
    fun close() {
        if (animating) return
        val closed = mini ?: return
        // Stop the audio before the surface goes away.
        closed.playback.send("pause")
        // Only mini and spare swap; main's source and the lead are unchanged.
        PlaybackHub.remap(mapOf(
            MINI to SPARE, SPARE to MINI,
        ), lead = MAIN)
        closed.playback.setSource(SPARE)
        PlaybackHub.clear(SPARE)
        closed.playback.setPip(false)
        // Close has no animation, so the surface is detached and retired synchronously.
        window.detach(closed.web)
        retire(closed, keepPage = false)
        mini = null
    }

    /** Lets the window fill the screen while in picture-in-picture. */
    fun setPipMode(inPip: Boolean) {
        // Ignored when no mini is shown.
        if (isActive) window.setFill(inPip)
    }

    fun destroy() = all().forEach { it.web.destroy() }

    /**
     * Hide [s] and keep it as the spare. Unless [keepPage], its page is
     * blanked first.
     */
    private fun retire(s: YouTubeSurface, keepPage: Boolean) {
        if (!keepPage) {
            // Blanking stops the closed video's page from staying loaded while the surface sits as
            // the spare.
            s.web.loadUrl("about:blank")
        }
        s.web.visibility = View.GONE
        spare = s
    }
}
