// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use, plus the host's side that calls them.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
) {
  /** The host's permissions module: it answers from Android's own permission state. */
  var permissions: Permissions? = Permissions { listener, names ->
    val context = currentActivity ?: reactContext!!
    listener.onResult(
      names.associateWith { name ->
        val granted = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
        // Without an activity no permission dialog can be shown, so nothing can be asked again.
        PermissionsResponse(
          if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED,
          granted || currentActivity != null,
        )
      }
    )
  }

  /** The JS side: each listener gets every event that native code sends. */
  val jsListeners = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()

  fun emit(name: String, body: Map<String, Any?>) = jsListeners.forEach { it(name, body) }

  /** Creates a module by class and hands it this context, as autolinking does. */
  fun <T : Module> loadModule(moduleClass: Class<T>): T =
    moduleClass.getDeclaredConstructor().newInstance().also { it.appContext = this }
}
