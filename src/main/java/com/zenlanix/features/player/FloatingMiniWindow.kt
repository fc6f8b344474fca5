package com.zenlanix.features.player

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The [MiniWindow] over the layout's floating [chrome] (in the FrameLayout [root]): minimized
 * WebViews move from [root] into it (behind its tap overlay and close button), and back into
 * [root] when they leave it.
 */
class FloatingMiniWindow(
    private val root: ViewGroup,
    private val chrome: ViewGroup,
) : MiniWindow {

    private val cornerParams = chrome.layoutParams

    override fun animateIn(view: View, onEnd: () -> Unit) {
        move(view, chrome)
        chrome.alpha = 0f
        chrome.visibility = View.VISIBLE
        chrome.animate().alpha(1f).setDuration(DURATION_MS).withEndAction(onEnd)
    }

    override fun animateOut(view: View, onEnd: () -> Unit) {
        chrome.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            detach(view)
            onEnd()
        }
    }

    override fun detach(view: View) {
        move(view, root)
        chrome.visibility = View.GONE
    }

    override fun setFill(fill: Boolean) {
        chrome.layoutParams = if (fill) {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            cornerParams
        }
    }

    /** Put [view] full size at the bottom of [parent], under whatever else it holds. */
    private fun move(view: View, parent: ViewGroup) {
        (view.parent as? ViewGroup)?.removeView(view)
        parent.addView(view, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private companion object {
        const val DURATION_MS = 200L
    }
}
