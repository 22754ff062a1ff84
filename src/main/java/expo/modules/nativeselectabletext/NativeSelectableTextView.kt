/*
 * A React Native text view whose text can be selected, and which rebuilds its styled text from
 * stored props whenever one of them changes. Most setters save their value and call applyText,
 * which builds a new SpannableString from rawText. It then adds highlight colours, per-segment
 * font and underline spans, and an optional line-height span, and replaces the shown text. The
 * selection toolbar shows a custom four-item menu whose labels come from props. Choosing Copy puts
 * the selected text on the clipboard, and each non-cancel item sends a menu-action event with the
 * selected text and its offsets. Extension functions at the end turn bridge maps and arrays into
 * range lists.
 */
package expo.modules.nativeselectabletext

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.textclassifier.TextClassifier
import android.widget.TextView

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.ReactConstants
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.text.ReactTypefaceUtils

/**
 * The only constructor takes a ThemedReactContext, and dispatchMenuAction later casts context back
 * to that type.
 */
@SuppressLint("ViewConstructor")
class NativeSelectableTextView(context: ThemedReactContext) : TextView(context) {
  /**
   * Item ids passed to menu.add in onPrepareActionMode and matched again in onActionItemClicked.
   */
  private companion object {
    private const val MENU_COPY = 1
    private const val MENU_DICTIONARY = 2
    private const val MENU_ASK_MAI = 3
    private const val MENU_CANCEL = 4
  }

  private var fontFamily: String? = null
  private var fontStyle: String? = null
  private var fontSize = 0f
  private var lineHeight: Float? = null
  /**
   * Read during construction, before any colour prop is set, so a null colour later restores the
   * theme's original colour list.
   */
  private val defaultTextColors = textColors

  /**
   * All text state is kept in raw form so that applyText can rebuild every span from scratch,
   * instead of patching existing spans.
   */
  private var rawText = ""
  private var highlightMatch = ""
  private var highlightForeground: Int? = null
  private var highlightBackground: Int? = null
  /**
   * When this list is non-empty it takes precedence over highlightMatch.
   */
  private var highlightRanges: List<TextHighlightRange> = emptyList()
  private var textSpans: List<TextSpanRange> = emptyList()

  /**
   * setMenuLabelsValue falls back to these defaults for any key that is missing or null.
   */
  private var menuCopy = "Copy"
  private var menuDictionary = "Dictionary"
  private var menuAskMai = "Ask Mai"
  private var menuCancel = "Cancel"

  init {
    setTextIsSelectable(true)
    setPadding(0, 0, 0, 0)
    setIncludeFontPadding(false)
    gravity = Gravity.TOP or Gravity.LEFT
    // Single line until setNumberOfLinesValue sets a different limit.
    maxLines = 1
    setLineSpacing(0f, 1f)
    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      isFallbackLineSpacing = true
    }
    // Disable the framework text classifier (no smart selection on long-press).
    setTextClassifier(TextClassifier.NO_OP)
    // The custom callback replaces the framework's selection toolbar items.
    customSelectionActionModeCallback = buildActionModeCallback()
  }

  fun setTextValue(value: String?) {
    rawText = value.orEmpty()
    applyText()
  }

  fun setFontFamilyValue(value: String?) {
    // An empty name is stored as null, so ReactTypefaceUtils gets no family and the default is
    // used.
    fontFamily = value?.takeIf { it.isNotEmpty() }
    applyBaseTypeface()
    applyText()
  }

  fun setFontWeightValue(value: String?) = Unit

  fun setFontSizeValue(value: Float) {
    // Zero, negative, NaN or infinite values throw IllegalArgumentException.
    require(value.isFinite() && value > 0) { "fontSize must be a finite value greater than zero" }
    fontSize = value
    // Size is in SP, and the line height is also converted from SP in applyText.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
    applyText()
  }

  fun setFontStyleValue(value: String?) {
    fontStyle = value
    applyBaseTypeface()
    applyText()
  }

  /**
   * The TextView's line spacing is left unchanged; the value is applied only as a span over the
   * whole text.
   */
  fun setLineHeightValue(value: Float) {
    require(value.isFinite() && value > 0) { "lineHeight must be a finite value greater than zero" }
    lineHeight = value
    applyText()
  }

  fun setColorValue(value: Int?) {
    if (value == null) {
      setTextColor(defaultTextColors)
    } else {
      setTextColor(value)
    }
  }

  fun setTextAlignValue(value: String?) {
    gravity = when (value) {
      "center" -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
      "right" -> Gravity.RIGHT or Gravity.TOP
      else -> Gravity.TOP or Gravity.LEFT
    }
  }

  fun setNumberOfLinesValue(value: Int) {
    // Zero or negative means no limit, so 0 becomes Int.MAX_VALUE.
    maxLines = if (value <= 0) Int.MAX_VALUE else value
    requestLayout()
  }

  fun setHighlightValue(value: ReadableMap?) {
    // A null map clears the match and both colours.
    highlightMatch = value?.stringOrNull("match").orEmpty()
    highlightForeground = value?.intOrNull("fg")
    highlightBackground = value?.intOrNull("bg")
    applyText()
  }

  fun setHighlightRangesValue(value: ReadableArray?) {
    highlightRanges = value.toTextRanges()
    applyText()
  }

  fun setSpansValue(value: ReadableArray?) {
    textSpans = value.toTextSpans()
    applyText()
  }

  fun setMenuLabelsValue(value: ReadableMap?) {
    menuCopy = value?.stringOrNull("copy") ?: "Copy"
    menuDictionary = value?.stringOrNull("dictionary") ?: "Dictionary"
    menuAskMai = value?.stringOrNull("askMai") ?: "Ask Mai"
    menuCancel = value?.stringOrNull("cancel") ?: "Cancel"
  }

  /**
   * Sets the typeface for the whole view; TypefaceRangeSpan segments from applyFontSpans override
   * it locally. Weight is always passed as UNSET here.
   */
  private fun applyBaseTypeface() {
    // UNSET tells ReactTypefaceUtils to keep the style of the base typeface.
    val fontStyleInt = fontStyle?.let { ReactTypefaceUtils.parseFontStyle(it) } ?: ReactConstants.UNSET
    typeface = ReactTypefaceUtils.applyStyles(
      Typeface.DEFAULT,
      fontStyleInt,
      ReactConstants.UNSET,
      fontFamily,
      context.assets
    )
  }

  /**
   * The spannable is rebuilt in order: highlights, then font spans, then line height, all with
   * SPAN_INCLUSIVE_EXCLUSIVE.
   */
  private fun applyText() {
    val spannable = SpannableString(rawText)
    applyHighlights(spannable)
    applyFontSpans(spannable)
    // Skipped for empty text, since the span would cover zero characters.
    if (rawText.isNotEmpty() && lineHeight != null) {
      spannable.setSpan(
        SelectableTextLineHeightSpan(PixelUtil.toPixelFromSP(lineHeight!!)),
        0,
        rawText.length,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
      )
    }
    setText(spannable, TextView.BufferType.SPANNABLE)
  }

  /**
   * Explicit ranges win, and the match string is searched only when no ranges are set.
   */
  private fun applyHighlights(spannable: SpannableString) {
    if (highlightRanges.isNotEmpty()) {
      for (range in highlightRanges) {
        applyHighlight(spannable, range.start, range.end)
      }
      return
    }

    if (highlightMatch.isEmpty()) {
      return
    }

    // Each search starts at the end of the previous hit, so hits never overlap. For example, "aa"
    // in "aaaa" highlights 0..2 and 2..4, but not 1..3.
    var start = rawText.indexOf(highlightMatch)
    while (start >= 0) {
      val end = start + highlightMatch.length
      applyHighlight(spannable, start, end)
      start = rawText.indexOf(highlightMatch, end)
    }
  }

  /**
   * Offsets are clamped to the text. On a 5-character text, range 3..10 becomes 3..5, and 7..9
   * becomes 5..5, which is dropped. With neither colour set, no span is added.
   */
  private fun applyHighlight(spannable: SpannableString, startValue: Int, endValue: Int) {
    val start = startValue.coerceIn(0, rawText.length)
    val end = endValue.coerceIn(0, rawText.length)
    if (start >= end) {
      return
    }

    highlightForeground?.let {
      spannable.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    highlightBackground?.let {
      spannable.setSpan(BackgroundColorSpan(it), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
  }

  /**
   * Splits the text at every span boundary so that overlapping spans combine per segment. For text
   * of length 10 with bold 0..6 and italic 4..10, the boundaries are [0,4,6,10]: 0..4 is bold,
   * 4..6 is bold italic, and 6..10 is italic.
   */
  private fun applyFontSpans(spannable: SpannableString) {
    if (textSpans.isEmpty() || rawText.isEmpty()) {
      return
    }

    // The sorted set removes duplicate boundaries and always includes 0 and the text length.
    val boundaries = sortedSetOf(0, rawText.length).apply {
      textSpans.forEach {
        add(it.start.coerceIn(0, rawText.length))
        add(it.end.coerceIn(0, rawText.length))
      }
    }.toList()
    for (index in 0 until boundaries.lastIndex) {
      val start = boundaries[index]
      val end = boundaries[index + 1]
      if (start >= end) {
        continue
      }

      // A span applies to a segment only if it contains the whole segment. Unclamped span offsets
      // still match, because segments lie within the text.
      val covering = textSpans.filter { it.start <= start && it.end >= end }
      if (covering.isEmpty()) {
        continue
      }

      var targetFontFamily = fontFamily
      // Each segment starts from the view-level family and style.
      var targetStyle = fontStyle?.let { ReactTypefaceUtils.parseFontStyle(it) } ?: ReactConstants.UNSET
      var targetWeight = ReactConstants.UNSET
      var targetUnderline = false
      var needsTypeface = false

      // Spans are applied in list order. A span with a fontFamily resets weight to UNSET and style
      // to NORMAL, so bold from an earlier span is lost, while bold from a later span is kept.
      covering.forEach { span ->
        if (span.underline) {
          targetUnderline = true
        }
        if (!span.fontFamily.isNullOrEmpty()) {
          targetFontFamily = span.fontFamily
          needsTypeface = true
          targetWeight = ReactConstants.UNSET
          targetStyle = Typeface.NORMAL
        }
        if (span.bold) {
          targetWeight = 700
          needsTypeface = true
        }
        if (span.italic) {
          needsTypeface = true
          targetStyle = Typeface.ITALIC
        }
      }

      if (targetUnderline) {
        spannable.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }

      // A segment that is only underlined gets no typeface span and keeps the view's typeface.
      if (needsTypeface) {
        val typefaceForSpan = ReactTypefaceUtils.applyStyles(
          Typeface.DEFAULT,
          targetStyle,
          targetWeight,
          targetFontFamily,
          context.assets
        )
        spannable.setSpan(TypefaceRangeSpan(typefaceForSpan), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      }
    }
  }

  private fun buildActionModeCallback(): ActionMode.Callback {
    return object : ActionMode.Callback {
      /**
       * Returning true lets the action mode start.
       */
      override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

      override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Clearing on every prepare removes the framework's default items and picks up any label
        // changes since the last display.
        menu.clear()
        menu.add(Menu.NONE, MENU_COPY, 0, menuCopy)
        menu.add(Menu.NONE, MENU_DICTIONARY, 1, menuDictionary)
        menu.add(Menu.NONE, MENU_ASK_MAI, 2, menuAskMai)
        menu.add(Menu.NONE, MENU_CANCEL, 3, menuCancel)
        return true
      }

      override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
          MENU_COPY -> dispatchMenuAction("copy")
          MENU_DICTIONARY -> dispatchMenuAction("dictionary")
          MENU_ASK_MAI -> dispatchMenuAction("ask-mai")
          // Cancel closes the menu without sending an event.
          MENU_CANCEL -> {
            mode.finish()
            return true
          }
          else -> return false
        }
        mode.finish()
        return true
      }

      /**
       * Posted so the spannable is rebuilt after the action mode teardown returns, not during it.
       */
      override fun onDestroyActionMode(mode: ActionMode) {
        post { applyText() }
      }
    }
  }

  /**
   * With no valid selection, the whole text is used. For example, selectionStart -1 gives
   * 0..length.
   */
  private fun dispatchMenuAction(action: String) {
    val fullText = text?.toString().orEmpty()
    var start = selectionStart
    var end = selectionEnd
    if (start < 0 || end < 0 || start >= end) {
      start = 0
      end = fullText.length
    }
    start = start.coerceIn(0, fullText.length)
    end = end.coerceIn(0, fullText.length)
    val selectedText = fullText.substring(start, end)

    if (action == "copy") {
      (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
        ?.setPrimaryClip(ClipData.newPlainText("thai", selectedText))
    }

    // This cast relies on the constructor's parameter type.
    val reactContext = context as ThemedReactContext
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    // If no dispatcher is found, no event is sent, but a copy has already reached the clipboard.
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
    dispatcher?.dispatchEvent(
      NativeSelectableTextMenuActionEvent(
        surfaceId,
        id,
        action,
        selectedText,
        start,
        end
      )
    )
  }
}

/**
 * Returns null both for a missing key and for an explicit null.
 */
internal fun ReadableMap.stringOrNull(key: String): String? {
  return if (hasKey(key) && !isNull(key)) getString(key) else null
}

internal fun ReadableMap.intOrNull(key: String): Int? {
  return if (hasKey(key) && !isNull(key)) getInt(key) else null
}

/**
 * A missing key or explicit null counts as false.
 */
private fun ReadableMap.booleanOrFalse(key: String): Boolean {
  return hasKey(key) && !isNull(key) && getBoolean(key)
}

/**
 * Entries that are not maps, or that lack a non-null start and end, are skipped. Offsets are not
 * checked here; applyHighlight clamps them later.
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
 * Uses the same skipping rules as toTextRanges. Missing style flags become false, and a missing
 * fontFamily becomes null.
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
