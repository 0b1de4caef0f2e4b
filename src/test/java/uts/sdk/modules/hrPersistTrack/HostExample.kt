/*
 * Runs the module's query, request, start and stop functions in the order a script would, while
 * playing the framework and the system under Robolectric. It sets the context and activity, grants
 * the battery exemption that the settings screen would grant, and hands the activity result back.
 * It also builds, starts and destroys the service from the intents the module gives the system.
 * Each step prints what it observed instead of asserting it.
 */
package uts.sdk.modules.hrPersistTrack

import android.app.Activity
import android.app.NotificationManager
import android.os.PowerManager
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the framework's and the system's part, so that the four functions run as a script calls them. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() = runBlocking<Unit> {
    val application = RuntimeEnvironment.getApplication()
    val notificationManager = application.getSystemService(NotificationManager::class.java)!!
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Both must be set before the first call: with no activity the query resolves false, and with
    // no context start reaches nothing.
    UTSAndroid.appContext = application
    UTSAndroid.uniActivity = activity

    println("query: ignoring battery optimizations = ${queryBatteryOptimizeStatusByJs().await()}")

    val request = requestIgnoreBatteryOptimizationByJs()
    val settings = shadowOf(activity).nextStartedActivityForResult
    println("request: opened ${settings.intent.action} ${settings.intent.data} for request code ${settings.requestCode}")
    shadowOf(application.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(application.packageName, true)
    // Passes the request code of the activity that was started, because the pending request
    // settles only on a result with that code.
    UTSAndroid.dispatchActivityResult(settings.requestCode, Activity.RESULT_OK, null)
    println("request: resolved to ${request.await()}")

    startForegroundServiceByJs()
    val intent = shadowOf(application).nextStartedService
    println("start: the system is asked to start ${intent.component?.className}")
    // Under Robolectric, startService only records the intent, so the service is built from it
    // here and given onStartCommand with flags 0 and start id 1, as the system would.
    val service = Robolectric.buildService(ForegroundCoreService::class.java, intent).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    val channel = notificationManager.getNotificationChannel(notification.channelId)
    println("start: foreground notification '${shadowOf(notification).contentTitle}' / '${shadowOf(notification).contentText}' on channel ${channel.id} (importance ${channel.importance})")

    stopForegroundServiceByJs()
    println("stop: the system is asked to stop ${shadowOf(application).nextStoppedService.component?.className}")
    // stopService is likewise only recorded; destroy plays the system's part so that the
    // foreground notification is taken down.
    service.destroy()
    println("stop: notifications shown = ${notificationManager.activeNotifications.size}, left the foreground = ${shadowOf(service.get()).isForegroundStopped}")
  }
}
