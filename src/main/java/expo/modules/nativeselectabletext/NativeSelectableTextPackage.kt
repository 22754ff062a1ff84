/*
 * Offers React Native no native modules and exactly one view manager, a new
 * NativeSelectableTextManager on each createViewManagers call; the selectable-text example relies
 * on there being just one when it calls single().
 */
package expo.modules.nativeselectabletext

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the NativeSelectableText view manager with the React Native host.
 */
class NativeSelectableTextPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(NativeSelectableTextManager())
}
