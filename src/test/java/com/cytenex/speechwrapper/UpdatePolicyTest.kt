/*
 * Plain JUnit tests of the update rules: which JSON AndroidUpdateManifest.parse accepts, when
 * AndroidUpdatePolicy.shouldOffer offers an update, which rejection verifyApk reports first when
 * several checks fail, and how installerCompletionState picks its state. manifest and apk describe
 * a matching versionCode 7 release for the same package and signer, and each case changes fields
 * from them.
 */
package com.cytenex.speechwrapper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val hash = "ab".repeat(32)
    /**
     * Equal to what parse returns for json() with its defaults.
     */
    private val manifest = AndroidUpdateManifest(
        packageName = AndroidUpdatePolicy.PACKAGE_NAME,
        versionName = "1.0.7",
        versionCode = 7,
        apkUrl = AndroidUpdatePolicy.APK_URL,
        sha256 = hash,
        signingCertSha256 = AndroidUpdatePolicy.COMPANY_CERT_SHA256,
        releaseNotes = "Faster maps.",
        required = false,
    )
    /**
     * APK metadata matching manifest; its signer is the normalized form of the manifest's
     * fingerprint.
     */
    private val apk = AndroidApkMetadata(
        packageName = AndroidUpdatePolicy.PACKAGE_NAME,
        versionName = "1.0.7",
        versionCode = 7,
        signingCertSha256 = AndroidUpdatePolicy.normalizeFingerprint(AndroidUpdatePolicy.COMPANY_CERT_SHA256),
        debuggable = false,
    )

    /**
     * Values are spliced in raw, so callers can pass a quoted string or a fraction to test type
     * checks.
     */
    private fun json(versionCode: String = "7", required: String = "false", apkUrl: String = AndroidUpdatePolicy.APK_URL) =
        """{"packageName":"com.cytenex.speechwrapper","versionName":"1.0.7","versionCode":$versionCode,
        |"apkUrl":"$apkUrl","sha256":"$hash","signingCertSha256":"${AndroidUpdatePolicy.COMPANY_CERT_SHA256}",
        |"releaseNotes":"Faster maps.","required":$required}""".trimMargin()

    @Test
    fun parseAcceptsOnlyTypedManifestsThatPassThePolicy() {
        assertEquals(manifest, AndroidUpdateManifest.parse(json()))
        // A string or fractional versionCode, a string required flag, and an apkUrl other than
        // AndroidUpdatePolicy.APK_URL are each rejected.
        for (bad in listOf(json(versionCode = "\"7\""), json(versionCode = "7.5"), json(required = "\"true\""),
            json(apkUrl = "https://updates.example/other.apk"))) {
            assertThrows(IllegalArgumentException::class.java) { AndroidUpdateManifest.parse(bad) }
        }
    }

    @Test
    fun offersNewerVersionsUnlessAnOptionalOneWasDismissed() {
        // Arguments are the manifest, the installed versionCode and the dismissed versionCode: 7
        // over an installed 6 with nothing dismissed is offered, and an equal version is not.
        assertTrue(AndroidUpdatePolicy.shouldOffer(manifest, 6, null))
        assertFalse(AndroidUpdatePolicy.shouldOffer(manifest, 7, null))
        assertFalse(AndroidUpdatePolicy.shouldOffer(manifest, 6, 7))
        // A required update is offered even after version 7 was dismissed.
        assertTrue(AndroidUpdatePolicy.shouldOffer(manifest.copy(required = true), 6, 7))
        // Being newer is not enough: versionCode 3 over an installed 2 is still not offered.
        assertFalse(AndroidUpdatePolicy.shouldOffer(manifest.copy(versionCode = 3), 2, null))
    }

    @Test
    fun verifyApkReturnsTheFirstFailingCheck() {
        val cert = AndroidUpdatePolicy.COMPANY_CERT_SHA256
        // verifyApk receives the manifest, the APK metadata, the computed hash, installed
        // versionCode 6 and the installed signer; the default hash is uppercased, so hash
        // comparison ignores case.
        fun verify(metadata: AndroidApkMetadata, actualHash: String = hash.uppercase(), installedCert: String = cert) =
            AndroidUpdatePolicy.verifyApk(manifest, metadata, actualHash, 6, installedCert)
        assertNull(verify(apk))
        // Each case breaks two checks and expects the earlier one: not-newer before hash, hash
        // before package, package before version, version before debuggable.
        assertEquals(AndroidUpdateRejection.NOT_NEWER, verify(apk.copy(versionCode = 6, packageName = "other")))
        assertEquals(AndroidUpdateRejection.APK_HASH_MISMATCH, verify(apk.copy(packageName = "other"), "cd".repeat(32)))
        assertEquals(AndroidUpdateRejection.PACKAGE_MISMATCH, verify(apk.copy(packageName = "other", versionName = "9")))
        assertEquals(AndroidUpdateRejection.VERSION_MISMATCH, verify(apk.copy(versionName = "9", debuggable = true)))
        // A different installed signer is rejected, even though the APK matches the manifest's
        // fingerprint.
        assertEquals(AndroidUpdateRejection.SIGNING_CERTIFICATE_MISMATCH, verify(apk, installedCert = "00".repeat(32)))
        assertEquals(AndroidUpdateRejection.DEBUGGABLE_APK, verify(apk.copy(debuggable = true)))
    }

    @Test
    fun installerCompletionPrefersTheInstalledVersion() {
        // With installed equal to the target 7, the result is INSTALLED even when the flag is
        // false; below the target, the flag selects RESULT_RECEIVED over WAITING.
        assertEquals(AndroidInstallerCompletionState.INSTALLED, AndroidUpdatePolicy.installerCompletionState(7, 7, false))
        assertEquals(AndroidInstallerCompletionState.RESULT_RECEIVED, AndroidUpdatePolicy.installerCompletionState(7, 6, true))
        assertEquals(AndroidInstallerCompletionState.WAITING, AndroidUpdatePolicy.installerCompletionState(7, 6, false))
    }
}
