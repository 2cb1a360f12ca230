/*
 * Decides whether an update manifest is acceptable, whether to offer it, whether an install has
 * finished, and whether a downloaded APK may be installed. Every check against a manifest first
 * runs manifestFailure, so a manifest never passes shouldOffer or verifyApk unless it names this
 * package, the fixed APK URL and the expected signer. verifyApk compares the manifest, the APK's
 * own metadata, the computed file hash and the installed app's signer, returning the first failing
 * reason or null.
 */
package com.cytenex.speechwrapper

object AndroidUpdatePolicy {
    const val PACKAGE_NAME = "com.cytenex.speechwrapper"
    const val MANIFEST_URL = "https://updates.example/api/android/updates/latest.json"
    const val APK_URL = "https://updates.example/api/downloads/app-release.apk"
    /**
     * Only signer fingerprint accepted for manifests, downloaded APKs and the installed app,
     * compared after normalizeFingerprint.
     */
    const val COMPANY_CERT_SHA256 = "01:5A:D3:77:C3:CD:D6:D7:E1:49:D1:6B:15:72:A9:1F:73:24:2C:66:EC:6B:DA:B0:F3:DD:F8:93:2F:CD:12:F0"
    /**
     * Manifests with a versionCode below 4 are invalid regardless of the installed version.
     */
    private const val MINIMUM_UPDATE_VERSION_CODE = 4L
    /**
     * Exactly 64 hex digits in either case, with no colons, unlike certificate fingerprints.
     */
    private val SHA256_PATTERN = Regex("^[A-Fa-f0-9]{64}$")

    /**
     * Returns null when every condition holds; otherwise INVALID_MANIFEST is the only reason
     * given.
     */
    fun manifestFailure(manifest: AndroidUpdateManifest): AndroidUpdateRejection? {
        val valid = manifest.packageName == PACKAGE_NAME &&
            manifest.versionName.isNotBlank() &&
            manifest.versionName.length <= 32 &&
            manifest.versionCode >= MINIMUM_UPDATE_VERSION_CODE &&
            manifest.apkUrl == APK_URL &&
            SHA256_PATTERN.matches(manifest.sha256) &&
            normalizeFingerprint(manifest.signingCertSha256) == normalizeFingerprint(COMPANY_CERT_SHA256) &&
            manifest.releaseNotes.length <= 1_200
        return if (valid) null else AndroidUpdateRejection.INVALID_MANIFEST
    }

    fun shouldOffer(
        manifest: AndroidUpdateManifest,
        installedVersionCode: Long,
        dismissedOptionalVersionCode: Long?,
    ): Boolean {
        if (manifestFailure(manifest) != null || manifest.versionCode <= installedVersionCode) return false
        // Dismissal suppresses only that exact optional version, e.g. dismissed 7 hides version 7
        // but version 8 is offered; required updates ignore dismissal.
        return manifest.required || dismissedOptionalVersionCode != manifest.versionCode
    }

    fun installerCompletionState(
        targetVersionCode: Long,
        installedVersionCode: Long,
        resultReceived: Boolean,
    ): AndroidInstallerCompletionState =
        when {
            // The installed version wins over the result flag, e.g. target 9 with installed 9 is
            // INSTALLED even if no result arrived.
            installedVersionCode >= targetVersionCode -> AndroidInstallerCompletionState.INSTALLED
            resultReceived -> AndroidInstallerCompletionState.RESULT_RECEIVED
            else -> AndroidInstallerCompletionState.WAITING
        }

    /**
     * Checks run in a fixed order and the first failure is returned, so a stale manifest reports
     * INVALID_MANIFEST before any hash or version mismatch.
     */
    fun verifyApk(
        manifest: AndroidUpdateManifest,
        metadata: AndroidApkMetadata,
        actualSha256: String,
        installedVersionCode: Long,
        installedSigningCertSha256: String,
    ): AndroidUpdateRejection? {
        manifestFailure(manifest)?.let { return it }
        // Both the APK's own version and the advertised version must exceed the installed one.
        if (metadata.versionCode <= installedVersionCode || manifest.versionCode <= installedVersionCode) {
            return AndroidUpdateRejection.NOT_NEWER
        }
        // Hash comparison ignores case, so uppercase and lowercase digests match.
        if (!manifest.sha256.equals(actualSha256, ignoreCase = true)) {
            return AndroidUpdateRejection.APK_HASH_MISMATCH
        }
        if (
            metadata.packageName != PACKAGE_NAME ||
            manifest.packageName != PACKAGE_NAME
        ) {
            return AndroidUpdateRejection.PACKAGE_MISMATCH
        }
        if (
            metadata.versionCode != manifest.versionCode ||
            metadata.versionName != manifest.versionName
        ) {
            return AndroidUpdateRejection.VERSION_MISMATCH
        }
        // The APK and the installed app must both carry the fixed signer, compared after removing
        // colons and lowercasing.
        if (
            normalizeFingerprint(metadata.signingCertSha256) != normalizeFingerprint(COMPANY_CERT_SHA256) ||
            normalizeFingerprint(installedSigningCertSha256) != normalizeFingerprint(COMPANY_CERT_SHA256) ||
            normalizeFingerprint(metadata.signingCertSha256) != normalizeFingerprint(installedSigningCertSha256)
        ) {
            return AndroidUpdateRejection.SIGNING_CERTIFICATE_MISMATCH
        }
        // Checked last, so a debuggable APK is rejected only after all other checks pass.
        if (metadata.debuggable) return AndroidUpdateRejection.DEBUGGABLE_APK
        return null
    }

    // Strips colon separators and lowercases so fingerprints compare regardless of format.
    fun normalizeFingerprint(value: String): String =
        value.replace(":", "").lowercase()
}
