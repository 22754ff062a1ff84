// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use, plus the host's side that calls them.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's promise: keeps what the function settled it with, for the JS side. */
class PromiseResult : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
    private set
  var code: String? = null
    private set

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    settled.countDown()
  }

  /** Waits until the function settles the promise. */
  fun await(): PromiseResult = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise not settled" } }
}
