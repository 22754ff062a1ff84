/*
 * Registers the NativeSelectableText native view with React Native and maps its props onto a
 * NativeSelectableTextView. The generated delegate receives each prop update and calls the
 * matching setter here. Each setter forwards the value unchanged to a view setter, so the view
 * does all parsing and null handling. The manager also exports the direct-event mapping that turns
 * the view's topMenuAction events into the JavaScript onMenuAction callback.
 */
package expo.modules.nativeselectabletext

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.NativeSelectableTextManagerDelegate
import com.facebook.react.viewmanagers.NativeSelectableTextManagerInterface

@ReactModule(name = NativeSelectableTextManager.REACT_CLASS)
class NativeSelectableTextManager :
  SimpleViewManager<NativeSelectableTextView>(),
  NativeSelectableTextManagerInterface<NativeSelectableTextView> {
  /**
   * Created once per manager. getDelegate returns this same instance, so prop updates are
   * dispatched through the interface setters below.
   */
  private val delegate: ViewManagerDelegate<NativeSelectableTextView> =
    NativeSelectableTextManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<NativeSelectableTextView> = delegate

  override fun getName(): String = REACT_CLASS

  /**
   * Each view instance is built with the themed context of the surface it is created for.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): NativeSelectableTextView =
    NativeSelectableTextView(reactContext)

  override fun setText(view: NativeSelectableTextView, value: String?) = view.setTextValue(value)

  override fun setFontFamily(view: NativeSelectableTextView, value: String?) = view.setFontFamilyValue(value)

  override fun setFontSize(view: NativeSelectableTextView, value: Float) = view.setFontSizeValue(value)

  override fun setFontWeight(view: NativeSelectableTextView, value: String?) = view.setFontWeightValue(value)

  override fun setFontStyle(view: NativeSelectableTextView, value: String?) = view.setFontStyleValue(value)

  override fun setLineHeight(view: NativeSelectableTextView, value: Float) = view.setLineHeightValue(value)

  override fun setColor(view: NativeSelectableTextView, value: Int?) = view.setColorValue(value)

  override fun setTextAlign(view: NativeSelectableTextView, value: String?) = view.setTextAlignValue(value)

  override fun setNumberOfLines(view: NativeSelectableTextView, value: Int) = view.setNumberOfLinesValue(value)

  override fun setHighlight(view: NativeSelectableTextView, value: ReadableMap?) = view.setHighlightValue(value)

  override fun setHighlightRanges(view: NativeSelectableTextView, value: ReadableArray?) =
    view.setHighlightRangesValue(value)

  override fun setSpans(view: NativeSelectableTextView, value: ReadableArray?) = view.setSpansValue(value)

  override fun setMenuLabels(view: NativeSelectableTextView, value: ReadableMap?) = view.setMenuLabelsValue(value)

  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
    // Keeps any constants from the superclass, starting from an empty map when it returns null,
    // and then adds the menu event mapping.
    val constants = super.getExportedCustomDirectEventTypeConstants() ?: mutableMapOf()
    constants["topMenuAction"] = MapBuilder.of("registrationName", "onMenuAction")
    return constants
  }

  companion object {
    /**
     * Serves as both the annotated module name and the getName result, so the two stay identical.
     */
    const val REACT_CLASS = "NativeSelectableText"
  }
}
