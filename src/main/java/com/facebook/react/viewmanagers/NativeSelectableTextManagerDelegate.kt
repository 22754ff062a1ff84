/*
 * Routes each prop update from React Native to the matching setter on the view manager, converting
 * values on the way. Numbers arrive as Double and become Float or Int. Colors are resolved against
 * the view's context, and maps and arrays pass through as ReadableMap or ReadableArray.
 */
package com.facebook.react.viewmanagers

import android.view.View
import com.facebook.react.bridge.ColorPropConverter
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.BaseViewManagerDelegate
import com.facebook.react.uimanager.BaseViewManagerInterface

/**
 * React Native codegen delegate for the NativeSelectableText view spec: maps each prop name to its
 * setter; a null value gives the spec's default, and unknown names go to the base view props.
 */
class NativeSelectableTextManagerDelegate<T : View, U>(viewManager: U) :
  BaseViewManagerDelegate<T, U>(viewManager)
  where U : BaseViewManagerInterface<T>, U : NativeSelectableTextManagerInterface<T> {
  override fun setProperty(view: T, propName: String?, value: Any?) {
    // A null number falls back to 16 for fontSize, 0 for lineHeight and 1 for numberOfLines.
    // numberOfLines truncates, so 2.7 becomes 2. A value of another type than the cast expects
    // throws ClassCastException.
    when (propName) {
      "text" -> mViewManager.setText(view, value as String?)
      "fontFamily" -> mViewManager.setFontFamily(view, value as String?)
      "fontSize" -> mViewManager.setFontSize(view, (value as Double?)?.toFloat() ?: 16f)
      "fontWeight" -> mViewManager.setFontWeight(view, value as String?)
      "fontStyle" -> mViewManager.setFontStyle(view, value as String?)
      "lineHeight" -> mViewManager.setLineHeight(view, (value as Double?)?.toFloat() ?: 0f)
      "color" -> mViewManager.setColor(view, ColorPropConverter.getColor(value, view.context))
      "textAlign" -> mViewManager.setTextAlign(view, value as String?)
      "numberOfLines" -> mViewManager.setNumberOfLines(view, (value as Double?)?.toInt() ?: 1)
      "highlight" -> mViewManager.setHighlight(view, value as ReadableMap?)
      "highlightRanges" -> mViewManager.setHighlightRanges(view, value as ReadableArray?)
      "spans" -> mViewManager.setSpans(view, value as ReadableArray?)
      "menuLabels" -> mViewManager.setMenuLabels(view, value as ReadableMap?)
      else -> super.setProperty(view, propName, value)
    }
  }
}
