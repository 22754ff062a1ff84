/*
 * Plays the host for several native modules on Robolectric's Android. It builds an application and
 * a resumed activity and wraps them in one AppContext. That context goes to the recorder and
 * frame-metrics examples, the signature module and the lock-screen player, while the
 * selectable-text example gets only the application. Results are printed, not asserted.
 */
import android.app.Activity
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import expo.modules.audio.AudioLockScreenOptions
import expo.modules.audio.AudioPlayer
import expo.modules.audio.service.LockScreenPlayer
import expo.modules.kotlin.AppContext
import expo.modules.studythaisignature.StudyThaiSignatureModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start: does the React Native / Expo host's part on Robolectric's Android (an AppContext on
 * a resumed activity, modules loaded by class as autolinking does) and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // setup() drives the activity through create, start and resume, so a resumed activity with a
    // window exists when frameMetricsExample reads currentActivity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val appContext = AppContext(app, activity)

    println("NativeRecorder: " + recorderExample(appContext))
    println(frameMetricsExample(appContext))

    val signature = appContext.loadModule(StudyThaiSignatureModule::class.java).definition()
    println("StudyThaiSignature sha256Hex(\"hello\"): " + signature.callAsync("sha256Hex", "hello").await().value)
    val signed = signature.callAsync("sign", "hello").await()
    // A null value means the call was rejected, and then its code is printed instead.
    println("StudyThaiSignature sign(\"hello\"): " + (signed.value ?: "rejected ${signed.code}"))

    println("NativeSelectableText: " + selectableTextExample(app))

    // expo-audio's media session wraps its media3 player; the lock screen presses next, then previous.
    val commands = mutableListOf<Any?>()
    // Every event sent to JS reaches this listener; only remoteCommand events are kept, their
    // command field appended in arrival order.
    appContext.jsListeners += { name, body -> if (name == "remoteCommand") commands += body["command"] }
    // The wrapped player offers only play/pause, so next or previous showing as available is
    // reported by LockScreenPlayer, not by this player.
    val player = object : SimpleBasePlayer(Looper.getMainLooper()) {
      override fun getState() = State.Builder()
        .setAvailableCommands(Player.Commands.Builder().add(Player.COMMAND_PLAY_PAUSE).build()).build()
    }
    val lockScreen = LockScreenPlayer(player, AudioPlayer(appContext), AudioLockScreenOptions(true, true))
    lockScreen.seekToNext()
    lockScreen.seekToPrevious()
    println(
      "LockScreenPlayer: commands sent to JS $commands, next available " +
        "${lockScreen.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)}, previous available " +
        "${lockScreen.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)}",
    )
  }
}
