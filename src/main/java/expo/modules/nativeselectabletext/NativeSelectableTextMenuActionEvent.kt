/*
 * Carries one menu action from a selectable text view to JavaScript, tagged with its surface and
 * view. The name topMenuAction matches the manager's exported mapping to onMenuAction.
 * getEventData sends the action, the selected text and its start and end offsets.
 */
package expo.modules.nativeselectabletext

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class NativeSelectableTextMenuActionEvent(
  surfaceId: Int,
  viewTag: Int,
  private val action: String,
  private val selectedText: String,
  private val selectionStart: Int,
  private val selectionEnd: Int,
) : Event<NativeSelectableTextMenuActionEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "topMenuAction"

  override fun getEventData(): WritableMap =
    Arguments.createMap().apply {
      putString("action", action)
      putString("selectedText", selectedText)
      putInt("selectionStart", selectionStart)
      putInt("selectionEnd", selectionEnd)
    }

  // Each menu action is delivered on its own; events are never merged.
  override fun canCoalesce(): Boolean = false
}
