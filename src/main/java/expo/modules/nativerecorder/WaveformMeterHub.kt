/*
 * Thread-safe registry of level handlers keyed by integer. publish runs each registered handler
 * synchronously on the caller's thread, and reusing a key replaces its handler.
 */
package expo.modules.nativerecorder

import java.util.concurrent.ConcurrentHashMap

internal object WaveformMeterHub {
  private val listeners = ConcurrentHashMap<Int, (DoubleArray) -> Unit>()

  fun subscribe(key: Int, handler: (DoubleArray) -> Unit) {
    listeners[key] = handler
  }

  fun unsubscribe(key: Int) {
    listeners.remove(key)
  }

  fun publish(levels: DoubleArray) {
    for (handler in listeners.values) {
      handler(levels)
    }
  }
}
