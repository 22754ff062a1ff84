/*
 * Exposes two async functions to JavaScript through Expo: one returns a lowercase hex HMAC-SHA256
 * of a payload, the other a lowercase hex SHA-256 digest. Each sign call resolves the secret
 * afresh through resolveSecret and rejects when none is found; both outputs go through bytesToHex.
 */
package expo.modules.studythaisignature

import android.content.pm.PackageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The signing secret is resolved in this order:
 *
 * 1. Build-time secret value (empty in this build)
 * 2. AndroidManifest <meta-data android:name="ai.studythai.signature.ANDROID_V1"/>
 *
 * If neither yields a non-blank value, signing is refused.
 */
class StudyThaiSignatureModule : Module() {
  /**
   * Meta-data name that readManifestSecret looks up in the application's manifest bundle.
   */
  private val manifestSecretKey = "ai.studythai.signature.ANDROID_V1"

  override fun definition() = ModuleDefinition {
    Name("StudyThaiSignature")

    AsyncFunction("sign") { payload: String, promise: Promise ->
      val secret = resolveSecret()
      // Rejecting before any Mac is created gives callers a distinct code for a missing secret,
      // separate from a signing failure.
      if (secret.isNullOrEmpty()) {
        promise.reject(
          "SIGNATURE_SECRET_MISSING",
          "Android release binary missing signing secret — built without SIGNATURE_ROOT_SECRET",
          null
        )
        return@AsyncFunction
      }

      try {
        promise.resolve(hmacSha256Hex(payload, secret))
      } catch (e: Exception) {
        promise.reject("SIGNATURE_ERROR", "Failed to sign payload: ${e.message}", e)
      }
    }

    AsyncFunction("sha256Hex") { value: String, promise: Promise ->
      try {
        promise.resolve(sha256Hex(value))
      } catch (e: Exception) {
        promise.reject("HASH_ERROR", "Failed to hash payload: ${e.message}", e)
      }
    }
  }

  /**
   * Returns trimmed values only, so whitespace-only entries count as absent and are never used as
   * a key.
   */
  private fun resolveSecret(): String? {
    val envSecret = "".trim()
    if (envSecret.isNotEmpty()) return envSecret

    val manifestSecret = readManifestSecret()?.trim()
    if (!manifestSecret.isNullOrEmpty()) return manifestSecret

    return null
  }

  private fun readManifestSecret(): String? {
    // Without a React context there is no manifest lookup, and the secret counts as missing.
    val ctx = appContext.reactContext ?: return null
    return try {
      val appInfo = ctx.packageManager.getApplicationInfo(
        ctx.packageName,
        PackageManager.GET_META_DATA
      )
      appInfo.metaData?.getString(manifestSecretKey)
    } catch (_: Exception) {
      null
    }
  }

  private fun devFallbackSecret(): String =
    "studythai-request-signature-android-v1-dev"

  private fun hmacSha256Hex(payload: String, secret: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    val key = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256")
    mac.init(key)
    val bytes = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
    return bytesToHex(bytes)
  }

  private fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return bytesToHex(digest)
  }

  private fun bytesToHex(bytes: ByteArray): String =
    bytes.joinToString(separator = "") { b -> String.format(java.util.Locale.US, "%02x", b.toInt() and 0xff) }
}
