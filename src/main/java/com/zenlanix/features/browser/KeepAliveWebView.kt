package com.zenlanix.features.browser

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView giữ trạng thái hiển thị: khi keepVisible() trả true, mọi lần
 * onWindowVisibilityChanged báo không hiển thị đều được chuyển thành VISIBLE,
 * để nội dung tiếp tục chạy khi window bị ẩn.
 */
class KeepAliveWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    /** Trả true khi cần giữ WebView ở trạng thái hiển thị. */
    var keepVisible: () -> Boolean = { false }

    /**
     * Báo VISIBLE thẳng cho lớp cha (không qua override) nếu window đang không hiển thị.
     */
    fun wakeForPlayback() {
        if (windowVisibility != VISIBLE) super.onWindowVisibilityChanged(VISIBLE)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (visibility != VISIBLE && keepVisible()) {
            super.onWindowVisibilityChanged(VISIBLE)
            return
        }
        super.onWindowVisibilityChanged(visibility)
    }
}
