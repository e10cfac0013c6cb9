/*
 * Posts or refreshes one download-progress notification, keyed by a fixed id so each call replaces
 * the last. The companion keeps lastProgress across calls and skips a call whose value matches the
 * previous one. On Android O and later it registers the channel before building, then picks the
 * title from the progress value.
 */
package com.zenvaro.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zenvaro.easyexproom.R

class UpdateNotification {
    companion object {
        private val CHANNEL_NAME: CharSequence = "easy_update_channel_name"
        private const val CHANNEL_ID = "easy_update_channel_id"
        /**
         * Shared by every call in the process and starts at 0, so a first call with progress 0
         * posts nothing.
         */
        private var lastProgress = 0
        fun showNotification(context: Context, progress: Int) {
            try {
                // Skip repeated updates for the same progress value
                if (lastProgress == progress) return
                lastProgress = progress
                val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                // Channels exist only from API 26; re-creating the same channel id on later calls
                // does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val mChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
                    mChannel.enableLights(true)
                    mNotificationManager.createNotificationChannel(mChannel)
                }
                val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_notify)
                        .setLargeIcon(BitmapFactory
                                .decodeResource(context.resources, R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false)
                        .setAutoCancel(true)

                // -1 signals a failed download, 100 a finished one
                when (progress) {
                    -1 -> builder.setContentTitle("下载失败")
                    100 -> builder.setContentTitle("下载完成")
                    else -> builder.setContentTitle("已下载 $progress%")
                }
                // The fixed id 101 makes each call replace the same notification rather than stack
                // new ones.
                mNotificationManager.notify(101, builder.build())
            } catch (e: Exception) {
                // Failures are only logged; lastProgress is already updated, so a retry with the
                // same value is skipped.
                e.printStackTrace()
            }
        }

    }
}
