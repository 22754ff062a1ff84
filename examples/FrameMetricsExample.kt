import android.view.FrameMetrics
import expo.modules.kotlin.AppContext
import expo.modules.nativeframemetrics.NativeFrameMetricsModule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

// The host's part: loads the module as autolinking does and calls its functions as JS would.
fun frameMetricsExample(appContext: AppContext): String {
  val module = appContext.loadModule(NativeFrameMetricsModule::class.java).definition()
  module.call("start")
  module.call("setRoute", "home")
  // The device's part: the window reports each drawn frame (8, 16, 30, 120 and 800 ms); here
  // Robolectric's shadow window does, with the whole frame in the draw phase.
  for (ms in longArrayOf(8, 16, 30, 120, 800)) {
    // FrameMetrics reports durations in nanoseconds, so each millisecond value is multiplied by
    // 1_000_000. The `!!` throws unless an activity is attached.
    shadowOf(appContext.currentActivity!!.window).reportOnFrameMetricsAvailable(
      FrameMetricsBuilder().setMetric(FrameMetrics.DRAW_DURATION, ms * 1_000_000).build()
    )
  }
  // The summary is taken after all five frames were reported and while the module is still
  // started.
  val summary = module.call("takeSummary")
  module.call("stop")
  return "NativeFrameMetrics summary: $summary"
}
