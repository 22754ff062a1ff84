/*
 * Tests that LockScreenPlayer, wrapped around a media3 player, turns next and previous track
 * requests into "nextTrack" and "previousTrack" remote commands for JS rather than seeking the
 * wrapped player. It also tests that the track commands it reports follow the lock-screen options.
 * The commands travel from AudioPlayer.sendRemoteCommand through AppContext.emit to the JS
 * listeners, where `sent` records them in order. Wrapped is a SimpleBasePlayer whose available
 * commands the test can swap. Its update method re-reads state and idles the main looper, so
 * listeners have been told of the change before the next assertion runs.
 */
package expo.modules.audio.service

import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import expo.modules.audio.AudioLockScreenOptions
import expo.modules.audio.AudioPlayer
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockScreenPlayerTest {
  private val appContext = AppContext(RuntimeEnvironment.getApplication())
  /**
   * Every event is recorded, whatever its name, by the value under its "command" key, so this list
   * holds the remote commands in the order they were sent.
   */
  private val sent = mutableListOf<Any?>().also { sent -> appContext.jsListeners += { _, body -> sent += body["command"] } }
  /**
   * Only play/pause, with no track commands, so any track command the LockScreenPlayer reports
   * must come from the LockScreenPlayer itself.
   */
  private val playPause = Player.Commands.Builder().add(Player.COMMAND_PLAY_PAUSE).build()

  /** A media3 player with two items that can do what [commands] allow. */
  private class Wrapped(var commands: Player.Commands) : SimpleBasePlayer(Looper.getMainLooper()) {
    // Counts seeks that reach the wrapped player; the first test expects zero.
    var seeks = 0

    // State is rebuilt from the current `commands` each time media3 asks for it, so a new value
    // plus invalidateState changes what the player reports.
    override fun getState() = State.Builder().setAvailableCommands(commands)
      .setPlaylist(listOf(MediaItemData.Builder("a").build(), MediaItemData.Builder("b").build())).build()

    // Returns an already-completed future, so any seek would finish at once and be counted.
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int) =
      Futures.immediateVoidFuture().also { seeks++ }

    fun update(commands: Player.Commands) {
      this.commands = commands
      // Makes SimpleBasePlayer call getState again and compare the result, which is what tells
      // listeners about changed commands.
      invalidateState()
      // Runs whatever the state change queued on the main looper, so listener callbacks have
      // happened before update returns.
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun lockScreenNextAndPreviousBecomeRemoteCommands() {
    // All commands are allowed here, so the wrapped player could seek by itself; zero seeks
    // afterwards shows the calls were taken over.
    val wrapped = Wrapped(Player.Commands.Builder().addAllCommands().build())
    val player = LockScreenPlayer(wrapped, AudioPlayer(appContext), AudioLockScreenOptions(true, true))
    player.seekToNext()
    player.seekToNextMediaItem()
    player.seekToPrevious()
    player.seekToPreviousMediaItem()
    // Four calls give two of each command, in call order.
    assertEquals(listOf("nextTrack", "nextTrack", "previousTrack", "previousTrack"), sent)
    assertEquals(0, wrapped.seeks)

    // Even though the wrapped player allows only play/pause, showing both track buttons must make
    // all four track commands available by both ways of asking.
    val lacking = LockScreenPlayer(Wrapped(playPause), AudioPlayer(appContext), AudioLockScreenOptions(true, true))
    for (command in TRACK_COMMANDS) {
      assertTrue(lacking.availableCommands.contains(command) && lacking.isCommandAvailable(command))
    }
  }

  @Test
  fun listenersSeeTheTrackCommandsTheOptionsShow() {
    // Three cases: next track only, the defaults with both flags false, and no options at all.
    for (options in listOf(AudioLockScreenOptions(showNextTrack = true), AudioLockScreenOptions(), null)) {
      val wrapped = Wrapped(playPause)
      val player = LockScreenPlayer(wrapped, AudioPlayer(appContext), options)
      val seen = mutableListOf<Player.Commands>()
      val listener = object : Player.Listener {
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
          seen += availableCommands
        }
      }
      // With showNextTrack, the first two TRACK_COMMANDS are expected; previous never appears,
      // because showPreviousTrack is false in every case.
      val shown = if (options?.showNextTrack == true) TRACK_COMMANDS.take(2) else emptyList()
      assertEquals(shown, TRACK_COMMANDS.filter { player.isCommandAvailable(it) && player.availableCommands.contains(it) })
      player.addListener(listener)
      // Adding STOP changes the wrapped commands, which must raise exactly one
      // onAvailableCommandsChanged that still carries the same track commands.
      wrapped.update(Player.Commands.Builder().add(Player.COMMAND_PLAY_PAUSE).add(Player.COMMAND_STOP).build())
      assertEquals(shown, TRACK_COMMANDS.filter { seen.single().contains(it) })

      // After removal, a second change must not reach the listener, so `seen` stays at one entry.
      player.removeListener(listener)
      wrapped.update(playPause)
      assertEquals(1, seen.size)
    }
  }

  private companion object {
    /**
     * The order matters, because the two "next" commands must come first for take(2) to pick them.
     */
    val TRACK_COMMANDS = listOf(
      Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
      Player.COMMAND_SEEK_TO_NEXT,
      Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
      Player.COMMAND_SEEK_TO_PREVIOUS,
    )
  }
}
