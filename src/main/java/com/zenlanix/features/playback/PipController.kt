package com.zenlanix.features.playback

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational

/**
 * Điều khiển chế độ PiP của Android theo trạng thái phát.
 */
class PipController(private val activity: Activity) {

    private val supported =
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    fun onStateChanged(state: PlaybackState) {
        // Auto-enter params exist only on Android 12 (S) and later. Older versions enter PiP from
        // onUserLeaveHint instead.
        if (!supported || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Params are refreshed on every state change, so leaving the app while paused does not
        // enter PiP.
        activity.setPictureInPictureParams(params(autoEnter = state.playing))
    }

    /**
     * Android 12+ tự vào PiP qua autoEnter; nhánh này chỉ chạy trên các phiên bản thấp hơn.
     */
    fun onUserLeaveHint(state: PlaybackState) {
        if (!supported || !state.playing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        try {
            // autoEnter has no effect here, because the builder skips it below S.
            activity.enterPictureInPictureMode(params(autoEnter = false))
        } catch (_: IllegalStateException) {
            // Activity không ở trạng thái cho phép vào PiP — bỏ qua.
        }
    }

    private fun params(autoEnter: Boolean): PictureInPictureParams =
        PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(false)
                }
            }
            .build()
}
