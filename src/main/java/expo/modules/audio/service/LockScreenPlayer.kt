package expo.modules.audio.service

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import expo.modules.audio.AudioLockScreenOptions
import expo.modules.audio.AudioPlayer

/**
 * A wrapper around the Player for next/previous track seeks.
 * Instead of seeking directly, we send "nextTrack" or "previousTrack" playback commands to the js player to let it handle it.
 */
@UnstableApi
internal class LockScreenPlayer(
  player: Player,
  private val audioPlayer: AudioPlayer,
  private val options: AudioLockScreenOptions?
) : ForwardingPlayer(player) {
  /**
   * Maps each caller's listener to the wrapper actually registered, so removeListener can find it.
   */
  private val listeners = mutableMapOf<Player.Listener, Player.Listener>()

  /**
   * Adds the next/previous track commands to [commands], each only when the matching
   * `showNextTrack`/`showPreviousTrack` option is on.
   */
  private fun withTrackCommands(commands: Player.Commands): Player.Commands {
    return commands.buildUpon().apply {
      if (options?.showNextTrack == true) {
        add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
        add(Player.COMMAND_SEEK_TO_NEXT)
      }
      if (options?.showPreviousTrack == true) {
        add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
        add(Player.COMMAND_SEEK_TO_PREVIOUS)
      }
    }.build()
  }

  override fun getAvailableCommands(): Player.Commands =
    withTrackCommands(super.getAvailableCommands())

  override fun isCommandAvailable(command: Int): Boolean {
    // Reports track commands as available even when the wrapped player lacks them, matching
    // getAvailableCommands.
    if ((options?.showNextTrack == true) &&
      (command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM || command == Player.COMMAND_SEEK_TO_NEXT)
    ) {
      return true
    }
    if ((options?.showPreviousTrack == true) &&
      (command == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM || command == Player.COMMAND_SEEK_TO_PREVIOUS)
    ) {
      return true
    }
    return super.isCommandAvailable(command)
  }

  override fun addListener(listener: Player.Listener) {
    // Forwards every callback unchanged except onAvailableCommandsChanged, which gets the same
    // track commands added.
    val wrapper = object : Player.Listener by listener {
      // Rewrite available commands so that 'Listener.onAvailableCommandsChanged' gets correct values.
      override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        listener.onAvailableCommandsChanged(withTrackCommands(availableCommands))
      }
    }
    listeners[listener] = wrapper
    super.addListener(wrapper)
  }

  override fun removeListener(listener: Player.Listener) {
    val wrapper = listeners.remove(listener)
    // Falls back to the given listener when no wrapper was recorded for it.
    super.removeListener(wrapper ?: listener)
  }

  /**
   * The wrapped player is never seeked; JS decides what "nextTrack" does. Both next variants send
   * the same command, and both previous variants send "previousTrack".
   */
  override fun seekToNext() {
    audioPlayer.sendRemoteCommand("nextTrack")
  }

  override fun seekToNextMediaItem() {
    audioPlayer.sendRemoteCommand("nextTrack")
  }

  override fun seekToPrevious() {
    audioPlayer.sendRemoteCommand("previousTrack")
  }

  override fun seekToPreviousMediaItem() {
    audioPlayer.sendRemoteCommand("previousTrack")
  }
}
