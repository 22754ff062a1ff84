// Stand-in for the Expo host (expo-modules-core), which cannot be built or loaded here.
// Written from this project's callers: only what they use.
package expo.modules.interfaces.permissions

fun interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

fun interface PermissionsResponseListener {
  fun onResult(permissionsResponse: Map<String, PermissionsResponse>)
}

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

/**
 * Has no UNDETERMINED, unlike the expo-modules-core enum.
 */
enum class PermissionsStatus {
  GRANTED,
  DENIED,
}
