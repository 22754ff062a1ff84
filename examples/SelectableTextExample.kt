import android.app.Application
import android.text.Spanned
import android.text.style.CharacterStyle
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.nativeselectabletext.NativeSelectableTextPackage
import expo.modules.nativeselectabletext.NativeSelectableTextView

/**
 * The host's part for the selectable text: takes the view manager from the package, creates the
 * view and sets its props as React Native does; returns the text and its spans.
 */
fun selectableTextExample(app: Application): String {
  // single() throws unless the package creates exactly one view manager. The cast to the view type
  // is unchecked.
  @Suppress("UNCHECKED_CAST")
  val manager = NativeSelectableTextPackage().createViewManagers(BridgeReactContext(app)).single()
    as ViewManager<NativeSelectableTextView, *>
  val view = manager.createView(2, ThemedReactContext(BridgeReactContext(app), app, null, 1), null, null, null)
  // The color literal is a Long above Int.MAX_VALUE; toInt() keeps its 32 ARGB bits. The span 0-6
  // covers exactly the six Thai characters.
  val props = JavaOnlyMap.of(
    "text", "สวัสดี hello world",
    "highlight", JavaOnlyMap.of("match", "hello", "bg", 0xFFFFEB3B.toInt()),
    "spans", JavaOnlyArray.of(JavaOnlyMap.of("start", 0, "end", 6, "bold", true, "underline", true)),
  )
  manager.updateProperties(view, ReactStylesDiffMap(props))
  val text = view.text as Spanned
  // CharacterStyle matches bold, underline and highlight spans alike. Each is printed with its
  // class name and range.
  val spans = text.getSpans(0, text.length, CharacterStyle::class.java)
    .joinToString { "${it.javaClass.simpleName} ${text.getSpanStart(it)}-${text.getSpanEnd(it)}" }
  return "\"$text\": $spans"
}
