/*
 * Checks each of the four module functions against the Android state it touches, reading the power
 * manager, started activities and services, and notifications through Robolectric shadows. Before
 * every test, setUp installs a fresh activity as the framework's activity and as callingActivity;
 * tests then clear those globals to reach the null cases. Activity results and service lifecycles
 * are driven by hand, through dispatchActivityResult and service controllers.
 */
package uts.sdk.modules.hrPersistTrack

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import io.dcloud.uts.UTSAndroid
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HrPersistTrackTest {
  private val application = RuntimeEnvironment.getApplication()
  private val notificationManager = application.getSystemService(NotificationManager::class.java)!!
  private lateinit var activity: Activity

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.appContext = application
    UTSAndroid.uniActivity = activity
    callingActivity = activity
  }

  /**
   * Marks this package as exempt in the shadow power manager, which is what the query reports;
   * until then Robolectric treats it as not exempt.
   */
  private fun allowIgnoringBatteryOptimizations() =
    shadowOf(application.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(application.packageName, true)

  @Test
  fun queryTellsWhetherBatteryOptimizationsAreIgnored() = runBlocking<Unit> {
    assertFalse(queryBatteryOptimizeStatusByJs().await())
    allowIgnoringBatteryOptimizations()
    assertTrue(queryBatteryOptimizeStatusByJs().await())
    // With no activity the query resolves false even though the exemption is granted.
    UTSAndroid.uniActivity = null
    assertFalse(queryBatteryOptimizeStatusByJs().await())
  }

  @Test
  fun requestOpensTheSettingsAndSettlesOnItsOwnResult() = runBlocking<Unit> {
    val status = requestIgnoreBatteryOptimizationByJs()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.action)
    assertEquals("package:${application.packageName}", started.intent.dataString)
    assertEquals(21798, started.requestCode)
    allowIgnoringBatteryOptimizations()
    // A result with another request code, here 7, must leave the request unsettled; only 21798
    // settles it, to the status granted just before.
    UTSAndroid.dispatchActivityResult(7, Activity.RESULT_OK, null)
    assertFalse(status.isCompleted)
    UTSAndroid.dispatchActivityResult(21798, Activity.RESULT_OK, null)
    assertTrue(status.await())
  }

  @Test
  fun startRunsTheDeclaredServiceInTheForeground() {
    // With no app context, start must neither reach the system nor throw; it only logs an error
    // under the console tag.
    UTSAndroid.appContext = null
    startForegroundServiceByJs()
    assertNull(shadowOf(application).nextStartedService)
    assertTrue(ShadowLog.getLogsForTag("console").any { it.type == Log.ERROR })

    UTSAndroid.appContext = application
    startForegroundServiceByJs()
    val intent = shadowOf(application).nextStartedService
    // Resolving the recorded intent through the package manager checks that ForegroundCoreService
    // is declared in the manifest, not merely named in the intent.
    assertEquals(ForegroundCoreService::class.java.name, application.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
    val service = Robolectric.buildService(ForegroundCoreService::class.java, intent).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertFalse(shadowOf(service).isForegroundStopped)
    // The notification channel must already exist when the notification is posted, otherwise
    // getNotificationChannel returns null and the importance check fails.
    assertEquals("hr_persist_track_app_foreground_service", notification.channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(notification.channelId).importance)
    assertEquals("持续后台运行中", shadowOf(notification).contentTitle)
    assertEquals("持续后台运行以实时获取信息", shadowOf(notification).contentText)
    assertEquals(Activity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    assertTrue(shadowOf(notification.contentIntent).isImmutable)

    // The system restarts the sticky service in a new process, with no activity and a null intent.
    callingActivity = null
    val restarted: Service = Robolectric.buildService(ForegroundCoreService::class.java).create().get()
    // The restarted instance must still return START_STICKY and go to the foreground even without
    // an intent or a calling activity.
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2))
    assertNotNull(shadowOf(restarted).lastForegroundNotification)
  }

  @Test
  fun stopEndsTheStartedService() {
    startForegroundServiceByJs()
    val intent = shadowOf(application).nextStartedService
    val controller = Robolectric.buildService(ForegroundCoreService::class.java, intent).create().startCommand(0, 1)
    // The running foreground service shows exactly one notification; after stop and destroy, none
    // may remain.
    assertEquals(1, notificationManager.activeNotifications.size)
    stopForegroundServiceByJs()
    // The stop intent filterEquals the start intent, so it addresses the same service component.
    assertTrue(intent.filterEquals(shadowOf(application).nextStoppedService))
    controller.destroy()
    assertTrue(shadowOf(controller.get()).isForegroundStopped)
    assertEquals(0, notificationManager.activeNotifications.size)
  }
}
