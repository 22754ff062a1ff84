/*
 * Tests NativeSelectableTextView through its React Native view manager, built by
 * NativeSelectableTextPackage. Props applied with updateProperties turn into spans, a line limit,
 * gravity and a custom selection menu, whose items copy to the clipboard or send topMenuAction
 * events. Host is a bridgeless context that hands out the mocked EventDispatcher. The test
 * captures dispatched events and replays them into a mock RCTEventEmitter to read their payloads.
 * `spans` renders each character-style or line-height span as "Name start-end", sorted, so the
 * assertions compare plain strings.
 */
package expo.modules.nativeselectabletext

import android.app.Application
import android.content.ClipboardManager
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.LineHeightSpan
import android.view.ActionMode
import android.view.Gravity
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.anyInt
import org.mockito.Mockito.anyString
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class NativeSelectableTextTest {
  private val app = RuntimeEnvironment.getApplication()
  private val dispatcher = mock(EventDispatcher::class.java)

  @Suppress("UNCHECKED_CAST")
  private val manager = NativeSelectableTextPackage().createViewManagers(BridgeReactContext(app)).single()
    as ViewManager<NativeSelectableTextView, *>

  /** The host's (bridgeless) React context, which hands out its event dispatcher. */
  private class Host(app: Application, val events: EventDispatcher) : BridgeReactContext(app), EventDispatcherProvider {
    override fun isBridgeless() = true
    // Events the view sends through this dispatcher reach the mock that the test verifies.
    override fun getEventDispatcher() = events
  }

  private fun view(vararg props: Any): NativeSelectableTextView {
    // Display metrics are set before any props are applied, so size props can be converted.
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(app)
    // View tag 2 and surface id 1; they come back as "1/2" in the event strings.
    val view = manager.createView(2, ThemedReactContext(Host(app, dispatcher), app, null, 1), null, null, null)
    // Props are given as flat key and value pairs.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))
    return view
  }

  /**
   * Keeps only CharacterStyle and LineHeightSpan, so selection and other spans do not show up.
   */
  private fun spans(view: NativeSelectableTextView, type: Class<*> = Any::class.java) = (view.text as Spanned).let { t ->
    t.getSpans(0, t.length, type).filter { it is CharacterStyle || it is LineHeightSpan }
      .map { "${it.javaClass.simpleName} ${t.getSpanStart(it)}-${t.getSpanEnd(it)}" }.sorted()
  }

  /**
   * Any flags are added as further key and value pairs after start and end.
   */
  private fun range(start: Int, end: Int, vararg flags: Any) = JavaOnlyMap.of("start", start, "end", end, *flags)

  @Test
  fun hostSetsPropsAndMenuSendsActions() {
    val view = view(
      "text", "Hello world", "highlight", JavaOnlyMap.of("match", "o", "fg", 1, "bg", 2),
      "highlightRanges", JavaOnlyArray(), "lineHeight", 40.0, "numberOfLines", 3.0, "textAlign", "center",
      "spans", JavaOnlyArray.of(range(0, 5, "bold", true, "underline", true, "fontFamily", "serif")),
      "menuLabels", JavaOnlyMap.of("copy", "C", "dictionary", "D", "askMai", "A", "cancel", "X"),
    )
    // "o" in "Hello world" sits at 4 and 7, so each gets a foreground and a background span; an
    // empty highlightRanges still lets the match apply. The line height covers all 11 characters,
    // while the 0-5 range gives one TypefaceRangeSpan for bold and serif, plus an UnderlineSpan.
    val shown = listOf("BackgroundColorSpan 4-5", "BackgroundColorSpan 7-8", "ForegroundColorSpan 4-5",
      "ForegroundColorSpan 7-8", "SelectableTextLineHeightSpan 0-11", "TypefaceRangeSpan 0-5", "UnderlineSpan 0-5")
    assertEquals(shown, spans(view))
    // numberOfLines 3.0 becomes maxLines 3, and "center" centers horizontally with the text at the
    // top.
    assertEquals(3 to (Gravity.CENTER_HORIZONTAL or Gravity.TOP), view.maxLines to view.gravity)
    // The menu event is exported as a direct event that JS receives as onMenuAction.
    assertEquals(mapOf("registrationName" to "onMenuAction"), manager.exportedCustomDirectEventTypeConstants!!["topMenuAction"])

    val (mode, menu, callback) = Triple(mock(ActionMode::class.java), RoboMenu(app), view.customSelectionActionModeCallback)
    callback.onCreateActionMode(mode, menu)
    callback.onPrepareActionMode(mode, menu)
    // The items come in the order copy, dictionary, askMai, cancel, labelled from menuLabels.
    assertEquals(listOf("C", "D", "A", "X"), (0 until menu.size()).map { menu.getItem(it).title })
    // Selects 6..11, which is "world".
    Selection.setSelection(view.text as Spannable, 6, 11)
    callback.onActionItemClicked(mode, menu.getItem(0))
    assertEquals("world", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    // The dictionary action sends the same selection as copy.
    callback.onActionItemClicked(mode, menu.getItem(1))
    Selection.removeSelection(view.text as Spannable)
    // With no selection, askMai sends the whole text, 0-11, as the asserted string below shows.
    callback.onActionItemClicked(mode, menu.getItem(2))
    // Cancel sends no event, which is why exactly three are dispatched.
    callback.onActionItemClicked(mode, menu.getItem(3))

    val sent = ArgumentCaptor.forClass(Event::class.java)
    verify(dispatcher, times(3)).dispatchEvent(sent.capture())
    // Every static Arguments call answers with a new JavaOnlyMap, so the events can build payloads
    // that the test can read.
    val got = mockStatic(Arguments::class.java) { JavaOnlyMap() }.use {
      sent.allValues.map { event ->
        val emitter = mock(RCTEventEmitter::class.java)
        // Dispatching into a mock emitter exposes the payload that the event sends.
        event.dispatch(emitter)
        val data = ArgumentCaptor.forClass(WritableMap::class.java)
        verify(emitter).receiveEvent(anyInt(), anyString(), data.capture())
        data.value.run {
          "${event.eventName} ${event.surfaceId}/${event.viewTag} ${getString("action")} " +
            "${getString("selectedText")} ${getInt("selectionStart")}-${getInt("selectionEnd")}"
        }
      }
    }
    // The askMai item sends the action "ask-mai".
    assertEquals(listOf("topMenuAction 1/2 copy world 6-11", "topMenuAction 1/2 dictionary world 6-11",
      "topMenuAction 1/2 ask-mai Hello world 0-11"), got)
    // Laid out last (a laid-out view needs a parent's layout params to change its selection): 40 sp lines.
    view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), 0)
    // One line at lineHeight 40 makes the layout 40 px tall.
    assertEquals(40, view.layout.height)
  }

  @Test
  fun rangesBeatTheMatchAndAreClampedAndOverlappingSpansSplit() {
    // Once highlightRanges are given, the "o" match no longer applies; -3..2 is clamped to 0-2 and
    // 9..50 to 9-11.
    val view = view(
      "text", "Hello world", "highlight", JavaOnlyMap.of("match", "o", "fg", 1),
      "highlightRanges", JavaOnlyArray.of(range(-3, 2), range(9, 50)),
      "spans", JavaOnlyArray.of(range(0, 5, "bold", true), range(3, 8, "italic", true)),
    )
    assertEquals(listOf("ForegroundColorSpan 0-2", "ForegroundColorSpan 9-11"), spans(view, ForegroundColorSpan::class.java))
    // Bold 0-5 and italic 3-8 overlap, so they split into 0-3 bold, 3-5 both and 5-8 italic.
    val segments = listOf("TypefaceRangeSpan 0-3", "TypefaceRangeSpan 3-5", "TypefaceRangeSpan 5-8")
    assertEquals(segments, spans(view, TypefaceRangeSpan::class.java))
  }

  @Test
  fun fontSizeZeroIsRefused() {
    // A font size of zero is rejected while the props are applied.
    assertThrows(IllegalArgumentException::class.java) { view("text", "a", "fontSize", 0.0) }
  }
}
