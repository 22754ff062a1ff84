/*
 * Tests StudyThaiSignatureModule, which reads a secret from the app's manifest metadata, trims it,
 * and signs strings with HMAC-SHA256 as lower-case hex; it also hashes strings with sha256Hex.
 * `signature` writes or clears the metadata before loading the module, so each call sees the
 * chosen secret.
 */
package expo.modules.studythaisignature

import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyThaiSignatureTest {
  private fun signature(secret: String?): ModuleDefinition {
    val app = RuntimeEnvironment.getApplication()
    // A null secret leaves the metadata null rather than an empty Bundle.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
      secret?.let { Bundle().apply { putString("ai.studythai.signature.ANDROID_V1", it) } }
    return AppContext(app).loadModule(StudyThaiSignatureModule::class.java).definition()
  }

  @Test
  fun signsWithTheManifestSecretAndHashes() {
    // The leading space and trailing newline are trimmed, so the key used is "s3cret", as the
    // expected MAC below assumes.
    val module = signature(" s3cret\n")
    assertEquals(
      "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
      module.callAsync("sha256Hex", "abc").await().value,
    )
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
    // Each byte becomes two lower-case hex digits.
    val expected = mac.doFinal("{\"a\":1}".toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(expected, module.callAsync("sign", "{\"a\":1}").await().value)
  }

  @Test
  fun refusesWithoutASecret() {
    // A missing secret and a blank one both reject with SIGNATURE_SECRET_MISSING.
    for (secret in listOf(null, "  ")) {
      assertEquals("SIGNATURE_SECRET_MISSING", signature(secret).callAsync("sign", "x").await().code)
    }
  }
}
