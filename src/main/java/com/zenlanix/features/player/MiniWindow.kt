package com.zenlanix.features.player

import android.view.View

/** The floating mini window's animation and placement, as [MiniPlayerController] drives it. */
interface MiniWindow {
    /** Move [view] into the window; [onEnd] runs when the animation is done. */
    fun animateIn(view: View, onEnd: () -> Unit)

    /** Bring [view] back to full screen; [onEnd] runs when the animation is done. */
    fun animateOut(view: View, onEnd: () -> Unit)

    /** Take [view] out of the window at once. */
    fun detach(view: View)

    /** Let the window fill the screen ([fill]) or float in its corner. */
    fun setFill(fill: Boolean)
}
