/*
 * Tests NativeFrameMetricsModule, which counts the frames the activity window reports between
 * "start" and "stop" and returns them through "takeSummary". The shadow window feeds frames of
 * chosen durations. setRoute charges later frames to a route. Taking a summary resets the counts,
 * as the all-zero second take shows. The second test checks the percentile buckets and shows
 * counting halts while the activity is paused and stays off after stop.
 */
package expo.modules.nativeframemetrics

import android.app.Activity
import android.view.FrameMetrics
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class NativeFrameMetricsTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup()
  /**
   * The module gets the activity as well, so it can watch that activity's window.
   */
  private val host = AppContext(RuntimeEnvironment.getApplication(), activity.get())
    .loadModule(NativeFrameMetricsModule::class.java).definition()

  // The device reports each drawn frame; here the shadow window hands it to the listener. The
  // builder derives TOTAL_DURATION from the phases, so the draw phase carries the whole frame.
  private fun frames(vararg ms: Double) = ms.forEach {
    shadowOf(activity.get().window).reportOnFrameMetricsAvailable(
      FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, (it * 1e6).toLong()).build()
    )
  }

  private fun summary() = host.call("takeSummary") as Map<*, *>

  @Test
  fun countsFramesByRoute() {
    host.call("start")
    frames(10.0)
    host.call("setRoute", "home")
    // Traced: the 10 ms frame came before setRoute, so totals hold 10 frames and "home" holds 9.
    // Janky counts 17, 60 and 800 but not 16; slow50 counts 60 and 800; frozen counts 800. The
    // percentiles come back as bucket values, 80 and 1000, rather than the raw 60 and 800.
    frames(*DoubleArray(6) { 16.0 }, 17.0, 60.0, 800.0)
    assertEquals(
      mapOf(
        "totalFrames" to 10L, "jankyFrames" to 3L, "slowFrames50" to 2L, "frozenFrames" to 1L,
        "p90Ms" to 80L, "p99Ms" to 1000L,
        "byRoute" to mapOf("home" to mapOf("frames" to 9L, "janky" to 3L, "slow50" to 2L, "frozen" to 1L))
      ),
      summary()
    )
    // A second take right after the first gives zeros and an empty route map, so taking a summary
    // clears it.
    assertEquals(listOf(0L, 0L, 0L, 0L, 0L, 0L, emptyMap<String, Any>()), summary().values.toList())
  }

  @Test
  fun bucketsAndLifecycle() {
    host.call("start")
    frames(16.0)
    // A single 16 ms frame gives 16 for both percentiles.
    assertEquals(listOf(16L, 16L), summary().run { listOf(get("p90Ms"), get("p99Ms")) })
    frames(9000.0)
    // A 9000 ms frame is reported as 5000, so the top bucket caps p99.
    assertEquals(5000L, summary()["p99Ms"])

    // Frames while paused are dropped and counting picks up again on resume, so only one of the
    // two 20 ms frames counts.
    activity.pause()
    frames(20.0)
    activity.resume()
    frames(20.0)
    assertEquals(1L, summary()["totalFrames"])

    // Stopping twice must not throw; after stop, even a pause and resume does not restart
    // counting.
    host.call("stop")
    host.call("stop")
    activity.pause().resume()
    frames(20.0)
    assertEquals(0L, summary()["totalFrames"])

    assertThrows(IllegalStateException::class.java) {
      // Without a reactContext, start throws IllegalStateException.
      AppContext(null, activity.get()).loadModule(NativeFrameMetricsModule::class.java).definition().call("start")
    }
  }
}
