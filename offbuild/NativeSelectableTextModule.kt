package expo.modules.nativeselectabletext

import android.graphics.Color
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.PixelUtil
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class NativeSelectableTextModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeSelectableText")

    View(NativeSelectableTextView::class) {
      UseCSSProps()
      Events("onMenuAction")

      Prop("text")       { view: NativeSelectableTextView, v: String              -> view.setTextValue(v) }
      Prop("fontFamily") { view: NativeSelectableTextView, v: String?             -> view.setFontFamilyValue(v) }
      // A null fontSize resets the view to 16.0.
      Prop("fontSize")   { view: NativeSelectableTextView, v: Double?             -> view.setFontSizeValue((v ?: 16.0).toFloat()) }
      // A string color is parsed with Color.parseColor and a number is truncated with toInt();
      // any other value, including null, is ignored, so the view keeps its previous color.
      Prop("color")      { view: NativeSelectableTextView, v: Any?                -> when (v) { is String -> view.setColorValue(Color.parseColor(v)); is Number -> view.setColorValue(v.toInt()); else -> {} } }
      // A null map or a missing "match" key passes an empty match string; fg and bg stay null when
      // absent, and color strings are parsed with Color.parseColor.
      Prop("highlight")  { view: NativeSelectableTextView, v: Map<String,String>? -> view.setHighlightValue(JavaOnlyMap.of("match", v?.get("match") ?: "", "fg", v?.get("fg")?.let(Color::parseColor), "bg", v?.get("bg")?.let(Color::parseColor))) }
      Prop("highlightRanges") { view: NativeSelectableTextView, v: List<Map<String,Int>>? ->
        // Entries missing a start or end are skipped
        val ranges = v?.mapNotNull { m ->
          val s = m["start"] ?: return@mapNotNull null
          val e = m["end"]   ?: return@mapNotNull null
          JavaOnlyMap.of("start", s, "end", e)
        } ?: emptyList()
        view.setHighlightRangesValue(JavaOnlyArray.from(ranges))
      }
      Prop("spans") { view: NativeSelectableTextView, v: List<Map<String,Any?>>? ->
        val spans = v?.mapNotNull { m ->
          val start     = (m["start"]      as? Number)?.toInt() ?: return@mapNotNull null
          val end       = (m["end"]        as? Number)?.toInt() ?: return@mapNotNull null
          val bold      = m["bold"]        as? Boolean ?: false
          val italic    = m["italic"]      as? Boolean ?: false
          val fontFamily = m["fontFamily"] as? String
          JavaOnlyMap.of("start", start, "end", end, "bold", bold, "italic", italic, "fontFamily", fontFamily)
        } ?: emptyList()
        view.setSpansValue(JavaOnlyArray.from(spans))
      }
      Prop("menuLabels")            { view: NativeSelectableTextView, v: Map<String,String>? -> view.setMenuLabelsValue(v?.let { JavaOnlyMap().apply { it.forEach { (k, s) -> putString(k, s) } } }) }
      Prop("textAlign")             { view: NativeSelectableTextView, v: String?             -> view.setTextAlignValue(v) }
      // A null numberOfLines resets the view to one line.
      Prop("numberOfLines")         { view: NativeSelectableTextView, v: Int?                -> view.setNumberOfLinesValue(v ?: 1) }
      // A null width lifts the limit.
      Prop("preferredMaxLayoutWidth") { view: NativeSelectableTextView, v: Double?           -> view.maxWidth = v?.let { PixelUtil.toPixelFromDIP(it).toInt() } ?: Int.MAX_VALUE }
    }
  }
}
