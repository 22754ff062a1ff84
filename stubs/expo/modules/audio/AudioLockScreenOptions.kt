// Stand-in for expo-audio's lock-screen options (a record JS hands in), which cannot be built or
// loaded here. Written from this project's callers: only what they use.
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class AudioLockScreenOptions(
  @Field val showNextTrack: Boolean = false,
  @Field val showPreviousTrack: Boolean = false,
) : Record
