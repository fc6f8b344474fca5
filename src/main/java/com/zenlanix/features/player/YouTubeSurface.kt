package com.zenlanix.features.player

import com.zenlanix.features.browser.KeepAliveWebView
import com.zenlanix.features.playback.PlaybackBridge

/** One YouTube WebView surface plus its playback bridge and the pending
 *  back-list-clear flag. */
class YouTubeSurface(
    val web: KeepAliveWebView,
    val playback: PlaybackBridge,
) {
    /**
     * Set when a new URL is loaded into this surface: its stale back list is
     * to be cleared once the next page has loaded.
     */
    var clearHistoryOnNextPage = false
}
