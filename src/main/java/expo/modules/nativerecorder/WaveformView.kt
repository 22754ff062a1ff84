/*
 * Draws a row of rounded bars whose heights follow a smoothed audio level. Samples arrive from the
 * recorder thread through WaveformMeterHub and are reduced to one average level, which is stored
 * atomically. A Choreographer frame loop runs only while the view is active and attached; it eases
 * the drawn level toward that stored value and invalidates. Each bar's height is the shared level
 * scaled by a fixed per-index weight, so the bars move together with a stable uneven profile.
 */
package expo.modules.nativerecorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Choreographer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class WaveformView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext) {
  private val paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.FILL
      color = Color.WHITE
    }

  // Pull-based waveform: the recorder thread stores the latest averaged
  // level here and the frame callback picks it up on the next vsync.
  private val latestLevel = AtomicReference(0.0)

  private var shape: DoubleArray = makeShape(DEFAULT_BAR_COUNT)
  private var barCount: Int = DEFAULT_BAR_COUNT
  private var barWidth: Float = resources.displayMetrics.density * 3f
  private var fullScale: Double = 0.12
  /**
   * Remembers the last setActive request so the loop can resume when the view is attached again.
   */
  private var activeRequested = false

  init {
    setWillNotDraw(false)
    isClickable = false
    isFocusable = false
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Keyed by hashCode so that detaching removes the same entry. While attached, the view
    // receives every published sample.
    WaveformMeterHub.subscribe(hashCode(), ::enqueue)
    if (activeRequested) startLoop()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    stopLoop()
    WaveformMeterHub.unsubscribe(hashCode())
  }

  fun setBarColor(hex: String) {
    paint.color = Color.parseColor(hex)
    invalidate()
  }

  fun setBarCount(count: Int) {
    // Clamps to 8..256, so 4 becomes 8 and 1000 becomes 256. The shape is rebuilt only when the
    // clamped count changes.
    val c = max(MIN_BAR_COUNT, min(MAX_BAR_COUNT, count))
    if (c == barCount) return
    barCount = c
    shape = makeShape(c)
    invalidate()
  }

  fun setBarWidth(widthDp: Double) {
    val px = max(1.0, widthDp).toFloat()
    barWidth = px * resources.displayMetrics.density
    invalidate()
  }

  fun setFullScale(value: Double) {
    // The floor of 0.001 keeps the division in enqueue finite. The new scale applies from the next
    // incoming sample and triggers no redraw.
    fullScale = max(0.001, value)
  }

  fun setActive(active: Boolean) {
    activeRequested = active
    if (active) {
      startLoop()
    } else {
      stopLoop()
      // Zeroes both the pending and the smoothed level, so the bars drop straight to their minimum
      // height instead of easing down.
      latestLevel.set(0.0)
      currentLevel = 0.0
      invalidate()
    }
  }

  private fun startLoop() {
    if (running) return
    running = true
    Choreographer.getInstance().postFrameCallback(frameCallback)
  }

  private fun stopLoop() {
    if (!running) return
    running = false
    Choreographer.getInstance().removeFrameCallback(frameCallback)
  }

  // Recorder thread: just stash the latest sample. Never touches UI.
  private fun enqueue(incoming: DoubleArray) {
    if (incoming.isEmpty()) return
    var sum = 0.0
    // Each sample is normalised by fullScale and capped at 1. With fullScale 0.12, samples 0.06
    // and 0.24 give 0.5 and 1.0, which average to 0.75.
    for (v in incoming) sum += min(1.0, v / fullScale)
    latestLevel.set(sum / incoming.size)
  }

  // Choreographer thread (vsync): smooth current level and draw.
  private var currentLevel: Double = 0.0
  private var running: Boolean = false

  private val rect = RectF()

  private val frameCallback: Choreographer.FrameCallback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      if (!running) return
      step()
      Choreographer.getInstance().postFrameCallback(this)
    }
  }

  // Per-frame envelope factors: the level rises faster than it falls.
  private val attack = 0.35
  private val release = 0.12

  private fun step() {
    val target = latestLevel.get()
    val k = if (target > currentLevel) attack else release
    // Moves a fixed fraction of the remaining gap each frame. Rising from 0 toward 0.75, the first
    // frame gives 0.2625.
    currentLevel += (target - currentLevel) * k
    invalidate()
  }

  private fun makeShape(count: Int): DoubleArray {
    val out = DoubleArray(count)
    // Deterministic pseudo-random weights between 0.35 and 1.0.
    for (i in 0 until count) {
      val v = sin(i * 12.9898) * 43758.5453
      out[i] = 0.35 + ((v - Math.floor(v)) * 0.65)
    }
    return out
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val w = width.toFloat()
    val h = height.toFloat()
    if (w <= 0f || h <= 0f) return
    val count = barCount
    if (count <= 0) return
    // Spreads the bars across the full width. For example, 300 px with 64 bars of 3 px leaves 108
    // px over 63 gaps, about 1.71 px each.
    val gap = if (count > 1) (w - count * barWidth) / (count - 1) else 0f
    val radius = barWidth / 2f
    for (i in 0 until count) {
      val s = shape.getOrElse(i) { 1.0 }
      val level = currentLevel * s
      // Height is at least barWidth, so a silent bar is a round dot, and a level of 1 fills the
      // height. Bars are centred vertically.
      val barH = (level * (h - barWidth)).toFloat() + barWidth
      val x = i * (barWidth + gap)
      val y = (h - barH) / 2f
      rect.set(x, y, x + barWidth, y + barH)
      canvas.drawRoundRect(rect, radius, radius, paint)
    }
  }

  companion object {
    private const val MIN_BAR_COUNT = 8
    private const val MAX_BAR_COUNT = 256
    private const val DEFAULT_BAR_COUNT = 64
  }
}
