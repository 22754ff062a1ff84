/*
 * A span that swaps the paint's typeface over a range, for both drawing and measuring, so line
 * breaks match the rendered glyphs.
 */
package expo.modules.nativeselectabletext

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class TypefaceRangeSpan(
  private val typeface: Typeface,
) : MetricAffectingSpan() {
  override fun updateDrawState(ds: TextPaint) {
    ds.typeface = typeface
  }

  override fun updateMeasureState(paint: TextPaint) {
    paint.typeface = typeface
  }
}
