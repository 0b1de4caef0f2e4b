// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: the script
// globals that this module calls; the number operators work on doubles.
package io.dcloud.uts

import android.util.Log

object console {
  fun error(vararg args: Any?) {
    Log.e("console", args.joinToString(" "))
  }
}

object Date {
  fun now(): Number = System.currentTimeMillis()
}

object Math {
  fun random(): Number = kotlin.random.Random.nextDouble()
}

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()
