/*
 * Mutable per-route counters, read and written only under FrameRecorder's lock.
 */
package expo.modules.nativeframemetrics

internal class RouteFrames {
  var frames = 0L
  var janky = 0L
  var slow50 = 0L
  var frozen = 0L
}
