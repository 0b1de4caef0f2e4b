/*
 * Exposes the module's public calls for checking and requesting exemption from battery
 * optimization, and for starting or stopping ForegroundCoreService. The promise-based calls
 * resolve with whether the app's package is ignoring battery optimizations. The ByJs variants wrap
 * these calls or pass them through. callingActivity and now are read once at load and used by
 * ForegroundNotification.
 */
package uts.sdk.modules.hrPersistTrack

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

var callingActivity: Activity? = UTSAndroid.getUniActivity()
val REQUEST_CODE = 21798
var now: Number = Date.now()

public fun queryBatteryOptimizeStatus(): UTSPromise<Boolean> {
  return UTSPromise { resolve: (res: Boolean) -> Unit, _: (reason: Any?) -> Unit ->
    val context = UTSAndroid.getAppContext()
    val activity = UTSAndroid.getUniActivity()
    // Without a context or an activity, the promise settles as false instead of rejecting; the
    // reject callback is never used.
    if (context == null || activity == null) {
      resolve(false)
      return@UTSPromise
    }
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())
    resolve(isIgnoringBatteryOptimizations)
  }
}

public fun requestIgnoreBatteryOptimization(): UTSPromise<Boolean> {
  return UTSPromise { resolve: (res: Boolean) -> Unit, _: (reason: Any?) -> Unit ->
    UTSAndroid.onAppActivityResult { requestCode, _, _ ->
      if (requestCode == REQUEST_CODE) {
        // The settings result code is ignored, and the result comes from querying the status
        // again.
        queryBatteryOptimizeStatus().then { status ->
          resolve(status)
        }
      }
    }
    val activity = UTSAndroid.getUniActivity()
    // With no activity, nothing is launched and the promise settles as not ignoring.
    if (activity != null) {
      val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
      intent.setData(Uri.parse("package:${activity.getPackageName()}"))
      activity.startActivityForResult(intent, REQUEST_CODE)
    } else {
      resolve(false)
    }
  }
}

public fun createServiceIntent(): Intent {
  return Intent(UTSAndroid.getAppContext(), ForegroundCoreService().javaClass)
}

public fun startForegroundService() {
  val context = UTSAndroid.getAppContext()
  try {
    // startForegroundService expects the service to call startForeground soon afterwards, which
    // ForegroundCoreService does in onStartCommand; any throw here is logged, not rethrown.
    val serviceIntent = ForegroundCoreService.serviceIntent
    context!!.startForegroundService(serviceIntent)
  } catch (e: Throwable) {
    console.error("hr-persist-track启动前台服务出错：", e)
  }
}

public fun stopForegroundService() {
  val context = UTSAndroid.getAppContext()
  if (context != null) {
    val serviceIntent = ForegroundCoreService.serviceIntent
    // Stopping the service runs its onDestroy, which removes the notification.
    context.stopService(serviceIntent)
  }
}

/**
 * Turns the promise into a coroutine Deferred for script callers.
 */
public suspend fun queryBatteryOptimizeStatusByJs(): Deferred<Boolean> {
  return queryBatteryOptimizeStatus().toDeferred()
}

public suspend fun requestIgnoreBatteryOptimizationByJs(): Deferred<Boolean> {
  return requestIgnoreBatteryOptimization().toDeferred()
}

public fun startForegroundServiceByJs() {
  startForegroundService()
}

public fun stopForegroundServiceByJs() {
  stopForegroundService()
}
