/*
 * Declares one setter per prop of the view spec; the delegate calls them and the view manager
 * implements them.
 */
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * React Native codegen interface for the NativeSelectableText view spec.
 */
interface NativeSelectableTextManagerInterface<T : View> {
  fun setText(view: T, value: String?)

  fun setFontFamily(view: T, value: String?)

  /**
   * The Float and non-null Int setters always get a value, since the delegate substitutes defaults
   * for null; the others may get null.
   */
  fun setFontSize(view: T, value: Float)

  fun setFontWeight(view: T, value: String?)

  fun setFontStyle(view: T, value: String?)

  fun setLineHeight(view: T, value: Float)

  fun setColor(view: T, value: Int?)

  fun setTextAlign(view: T, value: String?)

  fun setNumberOfLines(view: T, value: Int)

  fun setHighlight(view: T, value: ReadableMap?)

  fun setHighlightRanges(view: T, value: ReadableArray?)

  fun setSpans(view: T, value: ReadableArray?)

  fun setMenuLabels(view: T, value: ReadableMap?)
}
