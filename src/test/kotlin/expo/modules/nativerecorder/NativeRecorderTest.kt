/*
 * Tests NativeRecorderModule through the host's async calls: recording a fake microphone into a
 * WAV file in the cache directory with level statistics, live level events and the bar view,
 * permission answers, and error codes. `mic` installs a ShadowAudioRecord source that hands out a
 * fixed sample array and then blocks until recording stops, or returns `end` instead. The module
 * reads on its own thread while the test polls with `until`, so `fed` and `reads` are volatile and
 * events go into a copy-on-write list.
 */
package expo.modules.nativerecorder

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.AudioRecord
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class NativeRecorderTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val def = host.loadModule(NativeRecorderModule::class.java).definition()
  /**
   * Samples handed out so far; the reading thread writes it and the test polls it.
   */
  @Volatile private var fed = 0
  @Volatile private var reads = 0

  init {
    host.jsListeners += { name, body -> events += name to body }
  }

  // The microphone: hands out the samples, then blocks until stopped; with `end` it returns that instead of blocking.
  private fun mic(samples: ShortArray, end: Int? = null) = ShadowAudioRecord.setSourceProvider { rec ->
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
        // Counts every read, empty ones too, so recordingErrors can wait until the module has
        // reached the end of the source.
        reads++
        val n = minOf(size, samples.size - fed)
        samples.copyInto(a, off, fed, fed + n)
        fed += n
        if (n > 0) return n
        // Once the samples are used up, `end` is returned instead of blocking: 0 or an AudioRecord
        // error code.
        if (end != null) return end
        // Blocking while recording keeps the module from seeing an end of data; after stop the
        // read returns 0.
        while (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(5)
        return 0
      }
    }
  }

  private fun call(name: String) = def.callAsync(name).await()

  /**
   * Polls for up to 3 s without failing; the assertions that follow catch a timeout.
   */
  private fun until(done: () -> Boolean) {
    val t = System.currentTimeMillis()
    while (!done() && System.currentTimeMillis() - t < 3000) Thread.sleep(5)
  }

  private fun named(name: String) = events.filter { it.first == name }.map { it.second }

  @Test fun recordsWavWithStats() {
    // 1600 silent samples, then alternating ±8192, which is 0.25 of full scale. At 16000 Hz this
    // gives 300 ms in all and 100 ms before the voice. The RMS is 0.25·√(3200/4800) overall and
    // 0.25·√(2400/4000) over the first 250 ms.
    val s = ShortArray(4800) { (if (it < 1600) 0 else if (it % 2 == 0) 8192 else -8192).toShort() }
    mic(s)
    call("prepare")
    call("start")
    until { fed == s.size }
    // A second start while recording settles without an error code.
    assertEquals(null, call("start").code)
    val r = call("stop").value as Map<*, *>
    val f = File(URI(r["fileUri"] as String))
    assertEquals(app.cacheDir, f.parentFile)
    val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // Standard 44-byte RIFF header plus 9600 PCM bytes makes 9644: one channel at offset 22, 16000
    // Hz at 24, 16 bits at 34 and the data size at 40.
    assertEquals(listOf(9644, 1, 16000, 16, 9600), listOf(b.limit(), b.getShort(22).toInt(), b.getInt(24), b.getShort(34).toInt(), b.getInt(40)))
    // The little-endian PCM after the header equals the input samples exactly.
    assertArrayEquals(s, ShortArray(4800).also { (b.position(44) as ByteBuffer).asShortBuffer().get(it) })
    assertEquals(listOf(9600, 300, 100), listOf(r["pcmBytes"], r["pcmDurationMs"], r["leadingVoiceMs"]))
    listOf("peak" to 0.25, "overallRms" to 0.25 * sqrt(2 / 3.0), "first250Rms" to 0.25 * sqrt(0.6))
      .forEach { (k, v) -> assertEquals(k, v, r[k] as Double, 1e-9) }
  }

  @Test fun liveLevelsReachEventsAndView() {
    // Made the way the host makes views, from a Context and the AppContext.
    val view = def.view!!.createView(app, host)
    Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view) // levels reach attached views only
    ShadowChoreographer.setPaused(true) // vsync only when the test moves the clock
    mapOf("barCount" to 8, "barWidth" to 10.0, "barColor" to "#FF0000", "fullScale" to 0.25, "active" to true)
      .forEach { (k, v) -> def.view!!.setProp(view, k, v) }
    // Eight blocks of 128 samples, where block k has amplitude (k+1)·1024, or (k+1)/32 of full
    // scale, with alternating sign. That is why the expected levels are (it+1)/32 for the eight
    // bars.
    mic(ShortArray(1024) { ((it / 128 + 1) * 1024 * (1 - it % 2 * 2)).toShort() })
    call("start")
    until { named("onDurationUpdate").size >= 2 && named("onMeterUpdate").isNotEmpty() }
    call("stop")
    // Exactly one meter event, whose levels are the eight block levels.
    assertEquals(listOf(mapOf("levels" to List(8) { (it + 1) / 32.0 })), named("onMeterUpdate"))
    val d = named("onDurationUpdate").map { it["durationMs"] as Int }
    // Durations must grow between the first two updates.
    assertTrue(d.toString(), d[1] > d[0])
    // 60 vsyncs of 16 ms let the bars animate toward the levels before drawing.
    repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    var bars = draw(view) // level (1..8)/32 over fullScale 0.25 averages 0.5625: bars at most 0.5625 * 90 + 10 px
    assertEquals(8, bars.size)
    bars.forEach { assertEquals(Color.RED, it.paint.color); assertEquals(10f, it.right - it.left); assertTrue(it.bottom - it.top in 10.5f..60.7f) }
    // When inactive, every bar falls back to the 10 px height.
    def.view!!.setProp(view, "active", false)
    bars = draw(view)
    assertEquals(List(8) { 10f }, bars.map { it.bottom - it.top })
  }

  private fun draw(v: View) = Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)).let { c ->
    v.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(100, EXACTLY))
    v.layout(0, 0, 200, 100)
    v.draw(c)
    // The shadow canvas records each drawn rounded rect, one for each bar.
    shadowOf(c).let { s -> List(s.roundRectPaintHistoryCount) { s.getDrawnRoundRect(it) } }
  }

  @Test fun permissionAnswersAndErrors() {
    // The default host permissions answer from Android's own state, and a granted permission can
    // always be asked again.
    shadowOf(app).grantPermissions(RECORD_AUDIO)
    assertEquals(mapOf("granted" to true, "canAskAgain" to true), call("requestPermission").value)
    shadowOf(app).denyPermissions(RECORD_AUDIO)
    val asked = mutableListOf<String>()
    // Replaces the host's permissions with one that denies but allows asking again, and records
    // which names were asked for.
    host.permissions = Permissions { l, names ->
      asked += names
      l.onResult(names.associateWith { PermissionsResponse(PermissionsStatus.DENIED, true) })
    }
    assertEquals(mapOf("granted" to false, "canAskAgain" to true), call("requestPermission").value)
    // The module asks only for RECORD_AUDIO, and only once.
    assertEquals(listOf(RECORD_AUDIO), asked)
    host.permissions = null
    // With no permissions module the request rejects with NO_PERMISSIONS.
    assertEquals("NO_PERMISSIONS", call("requestPermission").code)
    val noContext = AppContext(null).loadModule(NativeRecorderModule::class.java).definition()
    // With no reactContext it rejects with NO_CONTEXT instead.
    assertEquals("NO_CONTEXT", noContext.callAsync("requestPermission").await().code)
  }

  @Test fun recordingErrors() {
    // Stopping before any start rejects with STOP_ERROR.
    assertEquals("STOP_ERROR", call("stop").code)
    // A source that ends with 0 and no samples gives NO_AUDIO_CAPTURED; ERROR_DEAD_OBJECT gives
    // RECORD_ERROR.
    for ((end, code) in listOf(0 to "NO_AUDIO_CAPTURED", AudioRecord.ERROR_DEAD_OBJECT to "RECORD_ERROR")) {
      // Reset so the wait below sees a read from this round.
      reads = 0
      mic(ShortArray(0), end)
      call("start")
      until { reads > 0 }
      assertEquals(code, call("stop").code)
    }
  }
}
