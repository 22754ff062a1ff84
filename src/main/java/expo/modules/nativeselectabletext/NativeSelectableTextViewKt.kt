@file:JvmName("NativeSelectableTextViewKt")

package expo.modules.nativeselectabletext

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * Missing and explicit null both give null, so callers never hit an exception for absent keys.
 */
internal fun ReadableMap.stringOrNull(key: String): String? {
  return if (hasKey(key) && !isNull(key)) getString(key) else null
}

internal fun ReadableMap.intOrNull(key: String): Int? {
  return if (hasKey(key) && !isNull(key)) getInt(key) else null
}

/**
 * Missing or null counts as false.
 */
private fun ReadableMap.booleanOrFalse(key: String): Boolean {
  return hasKey(key) && !isNull(key) && getBoolean(key)
}

/**
 * Entries that are not maps, or lack a non-null start or end, are skipped. Order and duplicates
 * are kept, and no range checks happen here.
 */
internal fun ReadableArray?.toTextRanges(): List<TextHighlightRange> {
  if (this == null) {
    return emptyList()
  }

  val array = this
  return buildList(array.size()) {
    for (index in 0 until array.size()) {
      val item = array.getMap(index) ?: continue
      if (!item.hasKey("start") || item.isNull("start") || !item.hasKey("end") || item.isNull("end")) {
        continue
      }
      add(TextHighlightRange(item.getInt("start"), item.getInt("end")))
    }
  }
}

/**
 * Same skipping rules as toTextRanges; the style flags default to false and the family to null.
 */
internal fun ReadableArray?.toTextSpans(): List<TextSpanRange> {
  if (this == null) {
    return emptyList()
  }

  val array = this
  return buildList(array.size()) {
    for (index in 0 until array.size()) {
      val item = array.getMap(index) ?: continue
      if (!item.hasKey("start") || item.isNull("start") || !item.hasKey("end") || item.isNull("end")) {
        continue
      }
      add(
        TextSpanRange(
          start = item.getInt("start"),
          end = item.getInt("end"),
          bold = item.booleanOrFalse("bold"),
          italic = item.booleanOrFalse("italic"),
          underline = item.booleanOrFalse("underline"),
          fontFamily = item.stringOrNull("fontFamily"),
        ),
      )
    }
  }
}
