/*
 * Character offsets for one highlight; end is exclusive, as in substring.
 */
package expo.modules.nativeselectabletext

internal data class TextHighlightRange(
  val start: Int,
  val end: Int,
)
