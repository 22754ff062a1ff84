/*
 * A character range with style flags; out-of-bounds offsets are clamped when applied.
 */
package expo.modules.nativeselectabletext

internal data class TextSpanRange(
  val start: Int,
  val end: Int,
  val bold: Boolean,
  val italic: Boolean,
  val underline: Boolean,
  val fontFamily: String?,
)
