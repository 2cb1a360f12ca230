/*
 * Receives PackageInstaller status broadcasts for an app update and records a user-facing outcome
 * message. When the installer needs user confirmation, it launches the confirmation activity the
 * installer supplies. In that case it records a message only if that launch cannot happen. Every
 * other status maps to a fixed message. Each result is stored with its version code in private
 * shared preferences, which another component can read.
 */
package com.cytenex.speechwrapper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Only this package's own update-status action is handled. A null intent or any other
        // action is dropped.
        if (intent == null || intent.action != "${context.packageName}.ANDROID_UPDATE_STATUS") return

        // A missing status counts as a generic failure, and a missing version code is stored as
        // -1.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val versionCode = intent.getLongExtra(EXTRA_VERSION_CODE, -1L)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmation =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
                }
            if (confirmation != null) {
                // Needed because the activity is started from a receiver context rather than from
                // an activity task.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(confirmation) }.onFailure {
                    saveResult(
                        context,
                        versionCode,
                        "Android's installer could not be opened. MARS remains available; retry when ready.",
                    )
                }
            } else {
                saveResult(
                    context,
                    versionCode,
                    "Android's installer did not provide a confirmation screen. MARS remains available; retry when ready.",
                )
            }
            // A successful launch saves nothing, so no result is stored while confirmation is
            // pending.
            return
        }

        val message =
            when (status) {
                PackageInstaller.STATUS_SUCCESS ->
                    "Installation completed. MARS is reopening with the approved update."
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    "Installation was canceled. MARS remains available; retry when ready."
                PackageInstaller.STATUS_FAILURE_STORAGE ->
                    "Android reported insufficient storage. Free space and retry; MARS is unchanged."
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                    "Android rejected this package. MARS is unchanged; contact the release owner."
                else -> "Android could not complete the installation. MARS remains available; retry when ready."
            }
        saveResult(context, versionCode, message)
    }

    /**
     * apply() commits asynchronously. Each call overwrites the previously stored version code and
     * message.
     */
    private fun saveResult(context: Context, versionCode: Long, message: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putLong(EXTRA_VERSION_CODE, versionCode)
            .putString(KEY_INSTALL_RESULT, message)
            .apply()
    }

    companion object {
        const val EXTRA_VERSION_CODE = "android_update_version_code"
        private const val PREFERENCES = "mars_android_updates"
        private const val KEY_INSTALL_RESULT = "install_result"
    }
}
