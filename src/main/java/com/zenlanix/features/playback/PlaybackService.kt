/*
 * Keeps playback alive in the background by mirroring PlaybackHub's state into a media session, a
 * foreground notification, a wake lock and an idle timer. onCreate sets up the channel and session
 * and then registers a listener, so every state passes through render. Notification buttons and
 * session callbacks become commands sent to PlaybackHub. A state without a video, a STOP action,
 * or 30 minutes spent paused each end the service, and onDestroy undoes every resource. All timers
 * run on a handler bound to the main looper.
 */
package com.zenlanix.features.playback

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Dịch vụ nền giữ nhạc YouTube phát khi khóa màn hình/thu nhỏ.
 *
 *  - Foreground service loại mediaPlayback -> Android không dễ kill khi khóa máy.
 *  - PARTIAL_WAKE_LOCK -> CPU không ngủ.
 *  - Thông báo MediaStyle -> lock-screen controller.
 *  - Đăng ký MediaSessionCompat -> Bluetooth/headset điều khiển.
 *
 * Tự dừng dịch vụ khi đã dừng quá 30 phút.
 */
class PlaybackService : Service() {

    private lateinit var notification: PlaybackNotification
    private lateinit var session: MediaSessionCompat
    private var wakeLock: PowerManager.WakeLock? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This lambda is stored once so that removeListener in onDestroy receives the same object that
     * addListener received.
     */
    private val onState: (PlaybackState) -> Unit = { render(it) }
    /**
     * Each run replaces the lock with a fresh 60-minute one and reschedules itself 50 minutes
     * later. It stops rescheduling as soon as the hub reports that playback is not playing.
     */
    private val renewWakeLock = object : Runnable {
        override fun run() {
            // WakeLock chỉ có hiệu lực giới hạn (60 phút), nên cần gia
            // hạn khi nhạc vẫn đang phát ở nền.
            if (!PlaybackHub.state.playing) return
            acquireWakeLock()
            handler.postDelayed(this, WAKELOCK_RENEW_MS)
        }
    }
    private val idleStop = Runnable {
        Log.i(TAG, "Tạm dừng quá 30 phút: tắt dịch vụ nền")
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        // Setting this flag makes startIfNeeded skip further starts while this instance is alive.
        running = true
        notification = PlaybackNotification(this)
        notification.ensureChannel()
        session = MediaSessionCompat(this, "ZenlaNix").apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() = PlaybackHub.command("play")
                override fun onPause() = PlaybackHub.command("pause")
                // Stop from a headset or from the session pauses the hub first and then ends the
                // service.
                override fun onStop() = stopPlayback()
            })
            // The session has to be active to receive media-button and controller commands.
            isActive = true
        }
        // Registration happens last because render uses the lateinit session and notification
        // fields.
        PlaybackHub.addListener(onState)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startIfNeeded sends an intent with no action, so that case skips this when and goes
        // straight to render. Render then calls startForeground, which a service started with
        // startForegroundService must do promptly.
        when (intent?.action) {
            ACTION_PLAY -> PlaybackHub.command("play")
            ACTION_PAUSE -> PlaybackHub.command("pause")
            // Returning here skips render, so the foreground notification is not posted again
            // while the service is stopping.
            ACTION_STOP -> {
                stopPlayback()
                return START_NOT_STICKY
            }
        }
        render(PlaybackHub.state)
        // Khi quy trình bị kill do tài nguyên, đừng tự khởi tạo lại với intent null.
        return START_NOT_STICKY
    }

    private fun render(state: PlaybackState) {
        // When there is no video, the service ends and never enters the foreground.
        if (!state.hasVideo) {
            stopSelf()
            return
        }
        session.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, state.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, state.author)
                .build()
        )
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(PLAYBACK_ACTIONS)
                .setState(
                    if (state.playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                    1f
                )
                .build()
        )
        // If entering the foreground fails, the error is only logged, and the wake lock and idle
        // timer below are still updated.
        try {
            ServiceCompat.startForeground(
                this,
                PlaybackNotification.NOTIFICATION_ID,
                notification.build(state, session),
                foregroundType()
            )
        } catch (e: Exception) {
            Log.w(TAG, "Không vào được foreground: ${e.message}")
        }
        // The lock and the timer follow the playing state. For example, pausing at minute 0 starts
        // the 30-minute countdown, resuming at minute 20 cancels it, and staying paused until
        // minute 30 stops the service.
        setWakeLock(state.playing)
        scheduleIdleStop(state.playing)
    }

    private fun stopPlayback() {
        PlaybackHub.command("pause")
        stopSelf()
    }

    private fun setWakeLock(on: Boolean) {
        // Pending renewals are cleared first so that repeated renders while playing do not stack
        // them. Each playing render takes a fresh 60-minute lock and restarts the 50-minute
        // renewal timer.
        handler.removeCallbacks(renewWakeLock)
        if (on) {
            acquireWakeLock()
            handler.postDelayed(renewWakeLock, WAKELOCK_RENEW_MS)
        } else {
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = null
        }
    }

    private fun acquireWakeLock() {
        // The old lock is released and a new one is created, rather than acquiring the same lock
        // object again.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        val pm = getSystemService(PowerManager::class.java)
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZenlaNix:playback")
            .apply { acquire(WAKELOCK_MS) }
    }

    private fun scheduleIdleStop(playing: Boolean) {
        handler.removeCallbacks(idleStop)
        if (!playing) handler.postDelayed(idleStop, IDLE_STOP_MS)
    }

    override fun onDestroy() {
        running = false
        // The listener is removed first so that no render can run during teardown. Clearing all
        // callbacks then cancels both renewal and idle stop.
        PlaybackHub.removeListener(onState)
        handler.removeCallbacksAndMessages(null)
        setWakeLock(false)
        session.isActive = false
        session.release()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(PlaybackNotification.NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * The media-playback type constant exists only from API 29. Older versions pass 0.
     */
    private fun foregroundType(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
    } else {
        0
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "ZenlaNix"
        const val ACTION_PLAY = "com.zenlanix.playback.PLAY"
        const val ACTION_PAUSE = "com.zenlanix.playback.PAUSE"
        const val ACTION_STOP = "com.zenlanix.playback.STOP"
        /**
         * 3,600,000 ms. Renewing after 3,000,000 ms leaves a 10-minute margin.
         */
        private const val WAKELOCK_MS = 60L * 60L * 1000L
        // Gia hạn mỗi 50 phút để không bao giờ quá hạn 60 phút.
        private const val WAKELOCK_RENEW_MS = 50L * 60L * 1000L
        /**
         * 1,800,000 ms of continuous pause.
         */
        private const val IDLE_STOP_MS = 30L * 60L * 1000L
        private const val PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_PLAY_PAUSE

        @Volatile
        private var running = false

        fun startIfNeeded(context: Context) {
            // A paused state never starts the service, and neither does a service that is already
            // running.
            if (!running && PlaybackHub.state.playing) {
                ContextCompat.startForegroundService(context, Intent(context, PlaybackService::class.java))
            }
        }

        /**
         * Returns true only when a running service was actually asked to stop.
         */
        fun stop(context: Context): Boolean =
            context.stopService(Intent(context, PlaybackService::class.java))
    }
}
