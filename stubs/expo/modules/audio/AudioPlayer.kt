// Stand-in for expo-audio's player (an Expo host object), which cannot be built or loaded here.
// Written from this project's callers: only what they use.
package expo.modules.audio

import expo.modules.kotlin.AppContext

class AudioPlayer(private val appContext: AppContext) {
  /** Hands a media-session command on to the player's JS side. */
  fun sendRemoteCommand(command: String) = appContext.emit("remoteCommand", mapOf("command" to command))
}
