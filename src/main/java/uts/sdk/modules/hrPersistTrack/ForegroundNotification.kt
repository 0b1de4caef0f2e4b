/*
 * Builds and shows the foreground notification for ForegroundCoreService. On construction it gets
 * the notification manager from the app context and prepares one notification builder. It creates
 * the notification channel only if the manager has none under CHANNEL_ID.
 * startForegroundNotification builds from that builder and promotes the owning service.
 * stopForegroundNotification cancels all of the app's notifications and takes the service out of
 * the foreground.
 */
package uts.sdk.modules.hrPersistTrack

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContextWrapper
import android.content.Intent

import androidx.core.app.NotificationCompat

import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.plus
import io.dcloud.uts.times

class ForegroundNotification(private val foregroundCoreService: ForegroundCoreService): ContextWrapper(UTSAndroid.getAppContext()) {
  private val notificationManager: NotificationManager
  private val compatNotificationBuilder: NotificationCompat.Builder

  init {
    // The manager must be set before the channel check below, which queries it.
    this.notificationManager = UTSAndroid.getAppContext()!!.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    this.compatNotificationBuilder = this.getCompatBuilder()
    if (!this.isNotificationChannelCreated()) {
      this.createNotificationChannel()
    }
  }

  private fun isNotificationChannelCreated(): Boolean {
    return this.notificationManager.getNotificationChannel(CHANNEL_ID) != null
  }

  private fun getCompatBuilder(): NotificationCompat.Builder {
    // The notification tap reopens callingActivity's class; that activity is read when the builder
    // is made, not when the notification is tapped. With no activity, the tap opens nothing.
    val notificationIntent = callingActivity?.let { Intent(this@ForegroundNotification, it.javaClass) } ?: Intent() // hook back home
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    // Gives an integer from 10 to 19, because Math.random() is in [0, 1); for example, 0.37
    // becomes 3.7 + 10 = 13.7, and toInt() gives 13.
    val randomRequestCode = (Math.random() * 10 + 10).toInt()

    // FLAG_UPDATE_CURRENT lets a matching existing PendingIntent take this intent's extras, and
    // FLAG_IMMUTABLE keeps the receiver from changing it.
    val pendingNotificationIntent = PendingIntent.getActivity(
      UTSAndroid.getAppContext(),
      randomRequestCode,
      notificationIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val builder = NotificationCompat.Builder(
      this@ForegroundNotification,
      CHANNEL_ID
    )
    builder.setContentTitle("持续后台运行中")
    builder.setContentText("持续后台运行以实时获取信息")
    builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
    builder.setContentIntent(pendingNotificationIntent)

    return builder
  }

  private fun createNotificationChannel() {
    // Sets high importance, public lockscreen visibility and no launcher badge; Android keeps the
    // settings of an existing channel, so edits here only reach new installs.
    val serviceChannel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_HIGH
    )
    serviceChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    serviceChannel.setShowBadge(false)
    notificationManager.createNotificationChannel(serviceChannel)
  }

  fun startForegroundNotification() {
    val notification = this.compatNotificationBuilder.build()
    foregroundCoreService.startForeground(START_ID.toInt(), notification)
  }

  fun stopForegroundNotification() {
    this.notificationManager.cancelAll()
    foregroundCoreService.stopForeground(true)
  }

  companion object {
    private const val CHANNEL_ID = "hr_persist_track_app_foreground_service"
    private const val CHANNEL_NAME = "前台保活服务"
    /**
     * Set when the companion is first used, from the top-level now in Index.kt; toInt() later
     * narrows it to an Int notification id.
     */
    private val START_ID: Number = now
  }
}
