// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
