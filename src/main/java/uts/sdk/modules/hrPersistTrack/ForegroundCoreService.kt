/*
 * Android service that enters the foreground through its ForegroundNotification helper on each
 * start command and leaves it on destroy, and refuses binding by returning null. The companion
 * builds one Intent aimed at this service on first use and keeps it.
 */
package uts.sdk.modules.hrPersistTrack

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ForegroundCoreService : Service() {
  lateinit var foregroundNotification: ForegroundNotification

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  init {
    this.foregroundNotification = ForegroundNotification(this)
  }

  companion object {
    val serviceIntent: Intent
      get() {
        // Built once on first read, then reused by both the start and stop calls.
        if (cachedServiceIntent == null) {
          cachedServiceIntent = createServiceIntent()
        }
        return cachedServiceIntent!!
      }
    private var cachedServiceIntent: Intent? = null
  }

  override fun onCreate() {
    super.onCreate()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    foregroundNotification.startForegroundNotification()
    return super.onStartCommand(intent, flags, startId)
  }

  override fun onDestroy() {
    foregroundNotification.stopForegroundNotification()
    super.onDestroy()
  }
}
