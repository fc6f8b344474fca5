package com.zenlanix.features.playback

import android.os.Handler
import android.os.Looper

/**
 * Trạng thái phát và lệnh theo từng nguồn WebView. [state] phản ánh nguồn [activeSource];
 * lệnh gửi qua [command] được chuyển tới bộ xử lý của nguồn đó.
 */
object PlaybackHub {
    const val MAIN = "main"
    const val MINI = "mini"
    const val SPARE = "spare"

    /** Trạng thái phát của nguồn đang hoạt động. */
    var state: PlaybackState = PlaybackState.NONE
        private set

    /** Nguồn đang hoạt động; đổi nguồn sẽ phát lại trạng thái cho listener nếu khác. */
    var activeSource: String = MAIN
        set(value) { field = value; publish() }

    private val states = LinkedHashMap<String, PlaybackState>()
    private val handlers = LinkedHashMap<String, (String) -> Unit>()
    private val listeners = mutableListOf<(PlaybackState) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** Ghi [newState] cho [source] trên luồng chính và báo listener nếu đó là nguồn đang hoạt động. */
    fun update(source: String, newState: PlaybackState) {
        // All map writes and listener calls happen on the main thread, whatever thread calls
        // update. remap, clear and reset write directly, so they must also be called on the main
        // thread.
        main.post {
            states[source] = newState
            // Updates for inactive sources are stored silently and only surface when that source
            // becomes active.
            if (source == activeSource) publish()
        }
    }

    fun isPlaying(source: String): Boolean = states[source]?.playing == true

    fun setCommandHandler(source: String, handler: (String) -> Unit) {
        handlers[source] = handler
    }

    /** Gửi lệnh tới bộ xử lý của nguồn đang hoạt động, trên luồng chính. */
    fun command(action: String) {
        // The handler is looked up when the post runs, so an activeSource change in between
        // redirects the command. If no handler exists, the command is dropped.
        main.post { handlers[activeSource]?.invoke(action) }
    }

    fun addListener(l: (PlaybackState) -> Unit) {
        listeners += l
    }

    fun removeListener(l: (PlaybackState) -> Unit) {
        listeners -= l
    }

    /**
     * Chuyển trạng thái và bộ xử lý lệnh theo [mapping] (nguồn cũ -> nguồn mới), rồi đặt
     * [lead] làm nguồn đang hoạt động.
     */
    fun remap(mapping: Map<String, String>, lead: String) {
        // All old keys are removed before any write, so a swap like {main->mini, mini->main} does
        // not overwrite itself.
        val oldStates = mapping.keys.associateWith { states.remove(it) }
        val oldHandlers = mapping.keys.associateWith { handlers.remove(it) }
        mapping.forEach { (old, new) ->
            oldStates[old]?.let { states[new] = it }
            oldHandlers[old]?.let { handlers[new] = it }
        }
        // Setting activeSource publishes, so listeners see the remapped state once.
        activeSource = lead
    }

    /** Xóa trạng thái của [source]. */
    fun clear(source: String) {
        states.remove(source)
        if (source == activeSource) publish()
    }

    /** Xóa mọi trạng thái và bộ xử lý lệnh, đưa nguồn hoạt động về [MAIN]. */
    fun reset() {
        // With states empty, publishing sends NONE if the state differed. Listeners are kept.
        states.clear(); handlers.clear(); activeSource = MAIN
    }

    private fun publish() {
        val s = states[activeSource] ?: PlaybackState.NONE
        // Equal states are not republished.
        if (s != state) {
            state = s
            // Iterating a copy lets a listener add or remove listeners during the callback.
            listeners.toList().forEach { it(s) }
        }
    }
}
