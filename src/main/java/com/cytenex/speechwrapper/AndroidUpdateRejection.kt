/*
 * Lists the reasons AndroidUpdatePolicy gives for refusing a manifest or APK.
 */
package com.cytenex.speechwrapper

enum class AndroidUpdateRejection {
    INVALID_MANIFEST,
    NOT_NEWER,
    APK_HASH_MISMATCH,
    PACKAGE_MISMATCH,
    VERSION_MISMATCH,
    SIGNING_CERTIFICATE_MISMATCH,
    DEBUGGABLE_APK,
}
