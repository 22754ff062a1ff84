/*
 * Packages a menu action name with the selected text and its selection bounds.
 */
package expo.modules.nativeselectabletext

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class MenuActionEvent(
    @Field val action: String,
    @Field val selectedText: String,
    @Field val selectionStart: Int,
    @Field val selectionEnd: Int
) : Record
