// Stand-in for the app framework's runtime (io.dcloud.uts), which no registry serves: a promise
// that settles once, and its hand-over to a coroutine Deferred.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.completeWith

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
  private var outcome: Result<T>? = null
  private val listeners = mutableListOf<(Result<T>) -> Unit>()

  init {
    try {
      executor({ settle(Result.success(it)) }, { settle(Result.failure(it as? Throwable ?: Exception(it.toString()))) })
    } catch (e: Throwable) {
      settle(Result.failure(e))
    }
  }

  private fun settle(result: Result<T>) {
    if (outcome != null) return
    outcome = result
    listeners.toList().forEach { it(result) }
    listeners.clear()
  }

  internal fun whenSettled(listener: (Result<T>) -> Unit) {
    outcome?.let(listener) ?: listeners.add(listener)
  }

  fun then(onFulfilled: (T) -> Unit) = whenSettled { it.onSuccess(onFulfilled) }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
  val deferred = CompletableDeferred<T>()
  whenSettled { deferred.completeWith(it) }
  return deferred
}
