import android.Manifest
import expo.modules.kotlin.AppContext
import expo.modules.nativerecorder.NativeRecorderModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

// The host's part: loads the module as autolinking does and records about 300 ms as JS would.
fun recorderExample(appContext: AppContext): String {
  // The device's part, a stand-in for its microphone: the user has granted RECORD_AUDIO, and the
  // microphone hears a 440 Hz tone, delivered at the real pace of 16 kHz. (Robolectric's own
  // AudioRecord would hand out silence as fast as it is read: 30 MB of zeros in 300 ms.)
  shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
  var t = 0
  ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
      // Blocks for as long as the samples last at 16000 per second; e.g. 1600 shorts take 100 ms.
      Thread.sleep(size * 1000L / 16000)
      // t keeps counting across reads, so the tone stays continuous between buffers. An amplitude
      // of 8000 fits in a Short.
      for (i in 0 until size) a[off + i] = (8000 * sin(2 * PI * 440 * t++ / 16000)).toInt().toShort()
      return size
    }
  })

  val recorder = appContext.loadModule(NativeRecorderModule::class.java).definition()
  // Gives the rejection code when there is one, else the resolved value.
  fun call(name: String) = recorder.callAsync(name).await().let { it.code ?: it.value }
  val permission = call("requestPermission")
  val prepare = call("prepare")
  val start = call("start")
  Thread.sleep(300)
  return "requestPermission=$permission prepare=$prepare start=$start stop=${call("stop")}"
}
