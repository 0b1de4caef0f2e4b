// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: the calls
// that this module makes, plus the host's side that the framework would drive.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
  /** Set by the host at start. */
  @JvmField var appContext: Context? = null
  /** Set by the host to the activity that runs the app. */
  @JvmField var uniActivity: Activity? = null
  private val activityResultCallbacks = mutableListOf<(Int, Int, Intent?) -> Unit>()

  fun getAppContext(): Context? = appContext

  fun getUniActivity(): Activity? = uniActivity

  fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    activityResultCallbacks.add(callback)
  }

  /** The host hands an activity's result to every registered callback. */
  fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityResultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
  }
}
