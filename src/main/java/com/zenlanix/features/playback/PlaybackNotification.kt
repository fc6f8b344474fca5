/*
 * Turns a PlaybackState and a media session into the media-style notification that the playback
 * service posts, and creates that notification's low-importance channel. ensureChannel has to run
 * before the first post, because every notification built here targets CHANNEL_ID. Each button and
 * the swipe-away action send an intent with an action string back to PlaybackService, and tapping
 * the notification opens the app's launch activity. Each service PendingIntent gets its own
 * request code, so the two STOP intents stay separate objects.
 */
package com.zenlanix.features.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.zenlanix.R

class PlaybackNotification(private val context: Context) {

    /**
     * Creating a channel whose ID already exists does not add a second one, so the service can
     * call this on every onCreate.
     */
    fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.playback_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)
    }

    fun build(state: PlaybackState, session: MediaSessionCompat): Notification {
        // Only one of the two actions is shown. While playing, the button is pause and sends
        // ACTION_PAUSE with request code 1. While paused, the button is play and sends ACTION_PLAY
        // with request code 2.
        val playPauseAction = if (state.playing) {
            NotificationCompat.Action(
                R.drawable.ic_pause,
                context.getString(R.string.action_pause),
                servicePending(PlaybackService.ACTION_PAUSE, requestCode = 1)
            )
        } else {
            NotificationCompat.Action(
                R.drawable.ic_play,
                context.getString(R.string.action_play),
                servicePending(PlaybackService.ACTION_PLAY, requestCode = 2)
            )
        }
        val closeAction = NotificationCompat.Action(
            R.drawable.ic_close,
            context.getString(R.string.action_close),
            servicePending(PlaybackService.ACTION_STOP, requestCode = 3)
        )

        // A blank title falls back to the app name. The notification is ongoing only while
        // playing, so a paused notification can be swiped away. That swipe fires the delete
        // intent, which sends ACTION_STOP with request code 4.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(state.title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(state.author)
            .setContentIntent(openAppPending())
            .setDeleteIntent(servicePending(PlaybackService.ACTION_STOP, requestCode = 4))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(state.playing)
            .addAction(playPauseAction)
            .addAction(closeAction)
            .setStyle(
                MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    /**
     * Codes 3 and 4 wrap the same STOP intent, so different request codes are what keep them as
     * separate PendingIntents. FLAG_UPDATE_CURRENT reuses an existing one with the same code, and
     * FLAG_IMMUTABLE stops the sender from changing the intent.
     */
    private fun servicePending(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        context,
        requestCode,
        Intent(context, PlaybackService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * SINGLE_TOP and REORDER_TO_FRONT bring an existing activity instance forward instead of
     * stacking a new copy.
     */
    private fun openAppPending(): PendingIntent {
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    companion object {
        const val CHANNEL_ID = "playback"
        /**
         * The same ID is used by the service for startForeground and for cancel, so each post
         * replaces the previous notification.
         */
        const val NOTIFICATION_ID = 1001
    }
}
