package expo.modules.nativeselectabletext

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.ceil

/**
 * Makes every line it covers exactly the given height in pixels, splitting the difference from
 * the font's own line height between the space above and below the text.
 */
internal class SelectableTextLineHeightSpan(px: Float) : LineHeightSpan {
  /**
   * Rounded up; e.g. 20.2 px gives 21 px lines.
   */
  private val height = ceil(px).toInt()

  override fun chooseHeight(
    text: CharSequence,
    start: Int,
    end: Int,
    spanstartv: Int,
    lineHeight: Int,
    fm: Paint.FontMetricsInt,
  ) {
    val extra = height - (fm.descent - fm.ascent)
    // An odd extra puts the spare pixel below; e.g. 18 font pixels at height 21 give 1 above, 2
    // below. A negative extra shrinks the line.
    val above = extra / 2
    val below = extra - above
    fm.ascent -= above
    fm.top -= above
    fm.descent += below
    fm.bottom += below
  }
}
