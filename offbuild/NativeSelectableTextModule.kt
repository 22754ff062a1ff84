package expo.modules.nativeselectabletext

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class NativeSelectableTextModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("NativeSelectableText")

    View(NativeSelectableTextView::class) {
      UseCSSProps()
      Events("onMenuAction")

      Prop("text")       { view: NativeSelectableTextView, v: String              -> view.setText(v) }
      Prop("fontFamily") { view: NativeSelectableTextView, v: String?             -> view.setFontFamily(v) }
      // A null fontSize resets the view to 16.0.
      Prop("fontSize")   { view: NativeSelectableTextView, v: Double?             -> view.setFontSize(v ?: 16.0) }
      // A string color goes to setColor and a number is truncated with toInt() for setColorInt;
      // any other value, including null, is ignored, so the view keeps its previous color.
      Prop("color")      { view: NativeSelectableTextView, v: Any?                -> when (v) { is String -> view.setColor(v); is Number -> view.setColorInt(v.toInt()); else -> {} } }
      // A null map or a missing "match" key passes an empty match string; fg and bg stay null when
      // absent.
      Prop("highlight")  { view: NativeSelectableTextView, v: Map<String,String>? -> view.setHighlight(v?.get("match") ?: "", v?.get("fg"), v?.get("bg")) }
      Prop("highlightRanges") { view: NativeSelectableTextView, v: List<Map<String,Int>>? ->
        // Entries missing a start or end are skipped
        val ranges = v?.mapNotNull { m ->
          val s = m["start"] ?: return@mapNotNull null
          val e = m["end"]   ?: return@mapNotNull null
          TextHighlightRange(s, e)
        } ?: emptyList()
        view.setHighlightRanges(ranges)
      }
      Prop("spans") { view: NativeSelectableTextView, v: List<Map<String,Any?>>? ->
        val spans = v?.mapNotNull { m ->
          val start     = (m["start"]      as? Number)?.toInt() ?: return@mapNotNull null
          val end       = (m["end"]        as? Number)?.toInt() ?: return@mapNotNull null
          val bold      = m["bold"]        as? Boolean ?: false
          val italic    = m["italic"]      as? Boolean ?: false
          val fontFamily = m["fontFamily"] as? String
          TextSpanRange(start, end, bold, italic, fontFamily)
        } ?: emptyList()
        view.setSpans(spans)
      }
      Prop("menuLabels")            { view: NativeSelectableTextView, v: Map<String,String>? -> view.setMenuLabels(v) }
      Prop("textAlign")             { view: NativeSelectableTextView, v: String?             -> view.setTextAlign(v) }
      // A null numberOfLines resets the view to one line.
      Prop("numberOfLines")         { view: NativeSelectableTextView, v: Int?                -> view.setNumberOfLines(v ?: 1) }
      Prop("preferredMaxLayoutWidth") { view: NativeSelectableTextView, v: Double?           -> view.setPreferredMaxLayoutWidth(v) }
    }
  }
}
