/*
 * Records how long each frame takes, using a window's frame-metrics listener that runs on its own
 * handler thread. For each frame it counts frames over the display's frame budget, over 50 ms and
 * over 700 ms, adds the duration to a bucket histogram, and also counts under the current route.
 * attach must run before any frames arrive, and detach removes the listener and stops the thread.
 * takeSummary reads and then resets every counter under the same lock the listener uses, so each
 * summary covers the frames since the previous call.
 */
package expo.modules.nativeframemetrics

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.view.FrameMetrics
import android.view.Window
import kotlin.math.ceil

/**
 * Converts FrameMetrics nanoseconds to milliseconds, e.g. 16_600_000 ns becomes 16.6 ms.
 */
private const val NANOS_PER_MS = 1_000_000f

// 慢帧 / 冻帧阈值（ms）
private const val SLOW_FRAME_MS = 50f
/**
 * A frame counts only when it is strictly above a threshold, so a frame of exactly 50 ms is not
 * slow.
 */
private const val FROZEN_FRAME_MS = 700f

/** 帧耗时直方图桶上界（ms） */
internal val HISTOGRAM_UPPER_BOUNDS_MS = floatArrayOf(
  4f,
  8f,
  12f,
  16f,
  20f,
  25f,
  33f,
  50f,
  80f,
  120f,
  200f,
  350f,
  500f,
  700f,
  1000f,
  2000f,
  5000f
)

/**
 * 通过 [Window.addOnFrameMetricsAvailableListener] 观测每帧耗时，
 * 统计掉帧/慢帧/冻帧计数、耗时直方图以及按路由划分的帧数据。
 */
class FrameRecorder {
  // Shared by the listener thread, setRoute and takeSummary, and separate from the instance
  // monitor that attach and detach hold.
  private val lock = Any()
  private var window: Window? = null
  private var thread: HandlerThread? = null

  // 以下字段全部受 lock 保护
  private var totalFrames = 0L
  private var jankyFrames = 0L
  private var slowFrames50 = 0L
  private var frozenFrames = 0L
  // Each entry counts frames for the bound at the same index in HISTOGRAM_UPPER_BOUNDS_MS.
  private val histogram = LongArray(HISTOGRAM_UPPER_BOUNDS_MS.size)
  private val byRoute = HashMap<String, RouteFrames>()
  // Stays null until setRoute is first called, and until then frames go only into the totals;
  // takeSummary does not clear it.
  private var route: String? = null

  /** 当前帧率对应的预期预算（1000 / refreshRate ms） */
  private var budgetMs = 0f

  fun setRoute(route: String) {
    synchronized(lock) { this.route = route }
  }

  // Synchronized: start/stop on the JS thread and the lifecycle callbacks on the main thread both
  // attach and detach, so the window and thread fields change under one monitor.
  @Synchronized
  fun attach(activity: Activity) {
    // 幂等：先解绑
    detach()
    val targetWindow = activity.window
    // Budget from the refresh rate, e.g. 60 Hz gives 16.67 ms and 120 Hz gives 8.33 ms.
    synchronized(lock) {
      @Suppress("DEPRECATION")
      budgetMs = 1000f / targetWindow.windowManager.defaultDisplay.refreshRate
    }
    // Each attach starts a new thread, because detach has already quit the previous one.
    val t = HandlerThread("native-frame-metrics").apply { start() }
    // The same listener instance is always registered, so the removal in detach matches it.
    targetWindow.addOnFrameMetricsAvailableListener(listener, Handler(t.looper))
    window = targetWindow
    thread = t
  }

  @Synchronized
  fun detach() {
    window?.removeOnFrameMetricsAvailableListener(listener)
    window = null
    // quitSafely lets callbacks already queued finish before the looper stops.
    thread?.quitSafely()
    thread = null
  }

  private val listener = Window.OnFrameMetricsAvailableListener { _, frameMetrics, _ ->
    val durationMs = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION) / NANOS_PER_MS
    synchronized(lock) {
      totalFrames++
      if (durationMs > budgetMs) jankyFrames++
      if (durationMs > SLOW_FRAME_MS) slowFrames50++
      if (durationMs > FROZEN_FRAME_MS) frozenFrames++
      histogram[histogramIndex(durationMs)]++

      route?.let { r ->
        val rf = byRoute.getOrPut(r) { RouteFrames() }
        // Per-route counts use the same thresholds as the totals.
        rf.frames++
        if (durationMs > budgetMs) rf.janky++
        if (durationMs > SLOW_FRAME_MS) rf.slow50++
        if (durationMs > FROZEN_FRAME_MS) rf.frozen++
      }
    }
  }

  fun takeSummary(): Map<String, Any> = synchronized(lock) {
    val byRouteMap = byRoute.mapValues { (_, rf) ->
      mapOf(
        "frames" to rf.frames,
        "janky" to rf.janky,
        "slow50" to rf.slow50,
        "frozen" to rf.frozen
      )
    }
    // The percentiles are read from the histogram before the reset below clears it.
    val summary: Map<String, Any> = mapOf(
      "totalFrames" to totalFrames,
      "jankyFrames" to jankyFrames,
      "slowFrames50" to slowFrames50,
      "frozenFrames" to frozenFrames,
      "p90Ms" to percentile(0.90),
      "p99Ms" to percentile(0.99),
      "byRoute" to byRouteMap
    )
    // The reset happens inside the same lock as the snapshot, so no frame falls between them or is
    // counted twice.
    totalFrames = 0L
    jankyFrames = 0L
    slowFrames50 = 0L
    frozenFrames = 0L
    histogram.fill(0L)
    byRoute.clear()
    summary
  }

  /** 必须在 lock 内调用。返回首个上界 >= 耗时的桶下标，越界归最后一桶 */
  private fun histogramIndex(durationMs: Float): Int {
    var i = 0
    while (i < HISTOGRAM_UPPER_BOUNDS_MS.size) {
      // E.g. a 17 ms frame goes into index 4 (bound 20), and anything over 5000 ms shares the last
      // bucket.
      if (durationMs <= HISTOGRAM_UPPER_BOUNDS_MS[i]) return i
      i++
    }
    return HISTOGRAM_UPPER_BOUNDS_MS.lastIndex
  }

  /** 必须在 lock 内调用 */
  private fun percentile(p: Double): Long {
    // With no frames, both percentiles are 0.
    if (totalFrames == 0L) return 0L
    // E.g. with 1000 frames and p = 0.99 the target is 990, and the result is the upper bound of
    // the first bucket where the running count reaches 990.
    val target = ceil(totalFrames * p).toLong()
    var cumulative = 0L
    for (i in histogram.indices) {
      cumulative += histogram[i]
      if (cumulative >= target) return HISTOGRAM_UPPER_BOUNDS_MS[i].toLong()
    }
    // 溢出桶
    return HISTOGRAM_UPPER_BOUNDS_MS.last().toLong()
  }
}
