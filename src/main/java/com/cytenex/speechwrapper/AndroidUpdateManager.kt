/*
 * Runs an in-app update cycle for a side-loaded build. On the main thread it schedules periodic
 * manifest checks while the activity is in the foreground, hands network, hashing and file work to
 * a single background worker, and posts each result back through mainHandler. A manifest accepted
 * by AndroidUpdatePolicy.shouldOffer becomes activeManifest and is shown through showNotice.
 * downloadAndInstall then asks for install permission if needed, downloads and checks the APK into
 * readyToInstall, and on a second call for the same version pushes it into a PackageInstaller
 * session. The session's outcome is found by polling the installed version code and an installer
 * result stored in SharedPreferences.
 */
package com.cytenex.speechwrapper

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * Checks for, downloads and installs side-loaded MARS updates.
 *
 * - manifests only from the fixed HTTPS URL, without following redirects and with a bounded size;
 * - downloads only from the exact fixed APK URL, into app-private storage, size/space bounded;
 * - the APK's hash, package, version, debuggability and signer are verified before Android's
 *   installer receives it.
 */
internal class AndroidUpdateManager(
    private val activity: Activity,
    private val showNotice: (AndroidUpdateNotice?) -> Unit
) {
    /**
     * Private preferences hold the last check time, a dismissed optional version, and an installer
     * result keyed by version code; they outlive the process, so throttling and dismissal persist
     * across launches.
     */
    private val preferences: SharedPreferences =
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * A single thread, so a manifest check and a download never run at the same time; tasks run in
     * submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Posts worker results back to the main thread, where state fields and the notice are changed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by onForeground and cleared by onBackground; gates the periodic check, the installer
     * poll and whether installVerifiedApk may open the installer.
     */
    private var isForeground = false
    /**
     * Set from the start of a check or download until its main-thread callback, and from an
     * installer commit until an outcome is seen; while it is set, checkForUpdate, beginDownload
     * and downloadAndInstall return early.
     */
    private var requestInFlight = false
    /**
     * Makes only the first onForeground bypass the check interval.
     */
    private var firstForeground = true
    private var notice: AndroidUpdateNotice? = null
    /**
     * The manifest last offered by a check; downloadAndInstall and dismissOptional act only on a
     * manifest with this version code, so a stale notice does nothing.
     */
    private var activeManifest: AndroidUpdateManifest? = null
    /**
     * A downloaded and verified APK waiting for the user to continue; whenever it is replaced or
     * dropped, its file is deleted.
     */
    private var readyToInstall: VerifiedApk? = null
    /**
     * Set while the user is sent to the unknown-sources settings screen, so the next onForeground
     * can resume the download.
     */
    private var waitingForInstallPermission = false
    /**
     * Set after a session commit, until pollInstallerResult sees the install or a recorded result.
     */
    private var installerPendingUserAction = false
    /**
     * CHECK_INTERVAL_MS after a successful check, RETRY_INTERVAL_MS after a failed one.
     */
    private var nextCheckDelayMs = CHECK_INTERVAL_MS

    /**
     * Self-rescheduling check that stops once the activity is backgrounded; checkForUpdate may
     * still skip the request when the stored last check is too recent.
     */
    private val periodicCheck = object : Runnable {
        override fun run() {
            if (!isForeground) return
            checkForUpdate()
            mainHandler.postDelayed(this, nextCheckDelayMs)
        }
    }
    private val installerResultPoll = Runnable { pollInstallerResult() }

    /**
     * The order matters: a return from the permission settings screen resumes the download first,
     * then a committed installer session is polled, and only then a new check runs, which returns
     * early if either left requestInFlight set. removeCallbacks before postDelayed keeps a single
     * pending periodic check.
     */
    fun onForeground() {
        isForeground = true
        resumePendingInstallPermission()
        pollInstallerResult()
        checkForUpdate(force = firstForeground)
        firstForeground = false
        mainHandler.removeCallbacks(periodicCheck)
        mainHandler.postDelayed(periodicCheck, nextCheckDelayMs)
    }

    /**
     * Cancels both timers; a worker task already running still finishes and posts its result.
     */
    fun onBackground() {
        isForeground = false
        mainHandler.removeCallbacks(periodicCheck)
        mainHandler.removeCallbacks(installerResultPoll)
    }

    /**
     * Only an optional update that is still the active offer can be dismissed; a required one
     * stays. The stored version is passed to shouldOffer on later checks, and a matching
     * downloaded APK is discarded.
     */
    fun dismissOptional(manifest: AndroidUpdateManifest) {
        if (!manifest.required && activeManifest?.versionCode == manifest.versionCode) {
            preferences.edit()
                .putLong(KEY_DISMISSED_OPTIONAL_VERSION, manifest.versionCode)
                .apply()
            if (readyToInstall?.metadata?.versionCode == manifest.versionCode) {
                readyToInstall?.file?.delete()
                readyToInstall = null
            }
            notice = null
            showNotice(null)
        }
    }

    /**
     * Ignored while another request runs or when the manifest is not the current offer.
     */
    fun downloadAndInstall(manifest: AndroidUpdateManifest) {
        if (requestInFlight || activeManifest?.versionCode != manifest.versionCode) return

        // A second call after a successful download: the verified file is taken out of
        // readyToInstall and handed to the installer without downloading again.
        readyToInstall?.let { candidate ->
            if (candidate.metadata.versionCode == manifest.versionCode) {
                readyToInstall = null
                installVerifiedApk(manifest, candidate)
                return
            }
        }

        // downloadAndVerify repeats these checks on the worker; here they give the user a message
        // before any network use.
        if (AndroidUpdatePolicy.manifestFailure(manifest) != null) {
            updateNotice(manifest, "This update could not be verified. The current MARS app is unchanged.")
            return
        }
        if (!isNewerThanInstalled(manifest.versionCode)) {
            updateNotice(manifest, "This update is no longer newer than the installed version.")
            return
        }
        // Without the unknown-sources permission, Settings is opened and the download waits for
        // the next onForeground.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            requestUnknownAppPermission(manifest)
            return
        }
        beginDownload(manifest)
    }

    /**
     * Stops timers, deletes any verified APK and interrupts the worker; the executor accepts no
     * new tasks afterwards, so this must be the last call.
     */
    fun close() {
        onBackground()
        readyToInstall?.file?.delete()
        readyToInstall = null
        worker.shutdownNow()
    }

    private fun checkForUpdate(force: Boolean = false) {
        if (requestInFlight) return
        val now = System.currentTimeMillis()
        val lastCheck = preferences.getLong(KEY_LAST_CHECK_AT, 0L)
        // Throttle example: with the last check 2 hours ago and the 6-hour interval, a non-forced
        // call returns here. The stored time is written only after a successful check, so a failed
        // one is retried after RETRY_INTERVAL_MS.
        if (!force && now - lastCheck < CHECK_INTERVAL_MS) return

        requestInFlight = true
        // Everything that touches the network runs on the worker; the main-thread state changes
        // only in the posted block below.
        worker.execute {
            // Yields null when AndroidUpdatePolicy.shouldOffer rejects the manifest, given the
            // installed version code and the dismissed version (null when none is stored); any
            // exception from fetching or parsing makes the result a failure.
            val result = runCatching {
                val manifest = fetchManifest()
                val dismissedVersion = preferences.getLong(KEY_DISMISSED_OPTIONAL_VERSION, NO_DISMISSED_VERSION)
                manifest.takeIf {
                    AndroidUpdatePolicy.shouldOffer(
                        it,
                        installedVersionCode(),
                        if (dismissedVersion == NO_DISMISSED_VERSION) null else dismissedVersion
                    )
                }
            }
            // A successful check waits for the normal interval; a failed check retries sooner.
            nextCheckDelayMs = if (result.isSuccess) CHECK_INTERVAL_MS else RETRY_INTERVAL_MS
            if (result.isSuccess) preferences.edit().putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis()).apply()

            mainHandler.post {
                // Cleared before the finishing check, so the flag does not stay set when the
                // activity is closing.
                requestInFlight = false
                if (activity.isFinishing || activity.isDestroyed) return@post
                // Reschedules from the end of this check, replacing the pending periodic check.
                if (isForeground) {
                    mainHandler.removeCallbacks(periodicCheck)
                    mainHandler.postDelayed(periodicCheck, nextCheckDelayMs)
                }
                val manifest = result.getOrNull()
                if (manifest == null) {
                    // A failed check keeps the current notice; a successful one with nothing to offer clears it.
                    if (result.isSuccess) {
                        readyToInstall?.file?.delete()
                        readyToInstall = null
                        activeManifest = null
                        notice = null
                        showNotice(null)
                    }
                    return@post
                }
                // A verified APK for another version is stale once a different manifest is
                // offered.
                if (readyToInstall?.metadata?.versionCode != manifest.versionCode) {
                    readyToInstall?.file?.delete()
                    readyToInstall = null
                }
                activeManifest = manifest
                // A stored installer result for this version takes priority over the generic offer
                // text and is consumed here.
                val message = consumeInstallResult(manifest.versionCode)
                    ?: if (manifest.required) {
                        "Required update available. MARS remains available while you review the update."
                    } else {
                        "Optional update available."
                    }
                updateNotice(manifest, message)
            }
        }
    }

    /**
     * Runs on the worker. Redirects are disabled, so a 3xx response fails as NETWORK, like any
     * status other than 200.
     */
    private fun fetchManifest(): AndroidUpdateManifest {
        val connection = (URL(MANIFEST_URL).openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw UpdateFlowException(UpdateFailure.NETWORK)
            }
            // A missing header becomes an empty string and fails; "application/json;
            // charset=utf-8" passes the prefix test.
            val contentType = connection.contentType.orEmpty()
            if (!contentType.startsWith("application/json", ignoreCase = true)) {
                throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
            }
            // At most MAX_MANIFEST_BYTES are read; a larger body throws IOException, which
            // checkForUpdate records as a failed check.
            val text = connection.inputStream.use { input ->
                String(readBounded(input, MAX_MANIFEST_BYTES), Charsets.UTF_8)
            }
            // Any parse exception is reported as INVALID_RELEASE instead of keeping its own type.
            return runCatching { AndroidUpdateManifest.parse(text) }
                .getOrElse { throw UpdateFlowException(UpdateFailure.INVALID_RELEASE) }
        } finally {
            // Releases the connection on both the success and the failure path.
            connection.disconnect()
        }
    }

    /**
     * The flag is set before startActivity, so the onForeground that runs when the user returns
     * knows to resume.
     */
    private fun requestUnknownAppPermission(manifest: AndroidUpdateManifest) {
        waitingForInstallPermission = true
        updateNotice(
            manifest,
            "Allow MARS to install apps from this source in Android Settings, then return here."
        )
        val opened = runCatching {
            val intent =
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            activity.startActivity(intent)
        }
        // If no activity handles the settings intent, nothing will resume the flow, so the wait is
        // cancelled and the user is told to open Settings manually.
        if (opened.isFailure) {
            waitingForInstallPermission = false
            updateNotice(
                manifest,
                "Open Android Settings and allow MARS to install apps from this source. Your current app remains available."
            )
        }
    }

    /**
     * One-shot: the flag is cleared first, so one return from Settings triggers at most one
     * download attempt; without activeManifest there is nothing to resume.
     */
    private fun resumePendingInstallPermission() {
        if (!waitingForInstallPermission) return
        waitingForInstallPermission = false
        val manifest = activeManifest ?: return
        if (activity.packageManager.canRequestPackageInstalls()) {
            beginDownload(manifest)
        } else {
            updateNotice(
                manifest,
                "Installation permission was not enabled. MARS remains available; you can retry from this notice."
            )
        }
    }

    /**
     * Shows a busy notice right away, then downloads and verifies on the worker.
     */
    private fun beginDownload(manifest: AndroidUpdateManifest) {
        if (requestInFlight) return
        requestInFlight = true
        updateNotice(manifest, "Downloading and verifying the approved update…", busy = true)
        worker.execute {
            val result = runCatching { downloadAndVerify(manifest) }
            mainHandler.post {
                requestInFlight = false
                // If the activity is closing, a verified file is deleted instead of being kept in
                // readyToInstall.
                if (activity.isFinishing || activity.isDestroyed) {
                    result.getOrNull()?.file?.delete()
                    return@post
                }
                // A successful download does not install; a later downloadAndInstall for the same
                // version takes the readyToInstall branch.
                result.onSuccess { candidate ->
                    readyToInstall?.file?.delete()
                    readyToInstall = candidate
                    updateNotice(
                        manifest,
                        "The update is verified. Tap Continue installation to open Android's installer.",
                        readyToInstall = true
                    )
                }.onFailure {
                    updateNotice(manifest, it.toUserMessage())
                }
            }
        }
    }

    /**
     * Runs on the worker and throws UpdateFlowException on every rejection, so beginDownload can
     * map it to a message. The checks run cheapest first: manifest and version, then the installed
     * app's own signer, then download, hash, archive parse and the full
     * AndroidUpdatePolicy.verifyApk.
     */
    private fun downloadAndVerify(manifest: AndroidUpdateManifest): VerifiedApk {
        if (AndroidUpdatePolicy.manifestFailure(manifest) != null) {
            throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
        }
        if (!isNewerThanInstalled(manifest.versionCode)) {
            throw UpdateFlowException(UpdateFailure.NOT_NEWER)
        }

        // The installed app must be signed by the pinned APPROVED_SIGNER_FINGERPRINT, compared
        // after both go through AndroidUpdatePolicy.normalizeFingerprint; otherwise no download
        // starts.
        val installedFingerprint = installedSignerFingerprint()
        if (AndroidUpdatePolicy.normalizeFingerprint(installedFingerprint) !=
            AndroidUpdatePolicy.normalizeFingerprint(APPROVED_SIGNER_FINGERPRINT)
        ) {
            throw UpdateFlowException(UpdateFailure.SIGNATURE)
        }

        val updateDirectory = File(activity.cacheDir, UPDATE_CACHE_DIRECTORY)
        // isDirectory is tested first, so an existing directory is not treated as a failed mkdirs.
        if (!updateDirectory.isDirectory && !updateDirectory.mkdirs()) {
            throw UpdateFlowException(UpdateFailure.STORAGE)
        }
        // Remove partial and verified downloads left over from earlier attempts.
        updateDirectory.listFiles()
            ?.filter { it.name.startsWith("mars-update-") && (it.name.endsWith(".part") || it.name.endsWith(".apk")) }
            ?.forEach { staleFile -> staleFile.delete() }
        // createTempFile adds a unique part to the name, and the prefix and suffix match the
        // cleanup filter above.
        val partial = File.createTempFile("mars-update-${manifest.versionCode}-", ".part", updateDirectory)
        // Set only after the rename succeeds, so the finally block deletes the partial file on
        // every other path.
        var keepPartial = false
        try {
            // A URL whose connection is not an HttpsURLConnection is rejected before any request.
            val connection = (URL(manifest.apkUrl).openConnection() as? HttpsURLConnection)
                ?: throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
            connection.apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/vnd.android.package-archive")
            }
            try {
                // The response must come from exactly APK_URL and, with redirects off, answer 200
                // itself.
                if (connection.url.toString() != APK_URL || connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw UpdateFlowException(UpdateFailure.NETWORK)
                }
                val type = connection.contentType.orEmpty()
                if (!type.startsWith("application/vnd.android.package-archive", ignoreCase = true)) {
                    throw UpdateFlowException(UpdateFailure.NETWORK)
                }
                // contentLengthLong is -1 when the server sends no length; this limit check then
                // passes, and the copy loop enforces MAX_APK_BYTES instead.
                val expectedLength = connection.contentLengthLong
                if (expectedLength > MAX_APK_BYTES) {
                    throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
                }
                val available = StatFs(activity.cacheDir.absolutePath).availableBytes
                // Space example: a 40 MiB APK needs at least 48 MiB free (its length plus the 8
                // MiB reserve); an unknown length skips this check.
                if (expectedLength > 0L && available < expectedLength + STORAGE_RESERVE_BYTES) {
                    throw UpdateFlowException(UpdateFailure.STORAGE)
                }
                val downloaded = connection.inputStream.use { input ->
                    FileOutputStream(partial).use { output -> copyBoundedTo(input, output, MAX_APK_BYTES) }
                }
                // && binds tighter than ||: an empty body always fails, and a length mismatch
                // fails only when the server declared a length, e.g. 1,000 bytes received against
                // a declared 1,200 fails as NETWORK.
                if (downloaded <= 0L || expectedLength > 0L && downloaded != expectedLength) {
                    throw UpdateFlowException(UpdateFailure.NETWORK)
                }
            } finally {
                connection.disconnect()
            }

            // The hash and the archive metadata both come from the file on disk, the same bytes
            // later written to the installer session.
            val hash = sha256(partial)
            val metadata = readArchiveMetadata(partial)
            val rejection = AndroidUpdatePolicy.verifyApk(
                manifest = manifest,
                metadata = metadata,
                actualSha256 = hash,
                installedVersionCode = installedVersionCode(),
                installedSigningCertSha256 = installedFingerprint,
            )
            if (rejection != null) throw UpdateFlowException(UpdateFailure.from(rejection))

            // Each version gets a fixed file name; an older file there is removed first, and a
            // failed delete or rename is a STORAGE failure.
            val verified = File(updateDirectory, "mars-update-${manifest.versionCode}.apk")
            if (verified.exists() && !verified.delete()) throw UpdateFlowException(UpdateFailure.STORAGE)
            if (!partial.renameTo(verified)) throw UpdateFlowException(UpdateFailure.STORAGE)
            keepPartial = true
            return VerifiedApk(verified, metadata, hash)
        } catch (error: UpdateFlowException) {
            // This handler must come before the IOException one, because UpdateFlowException
            // extends IOException and would otherwise be reclassified.
            throw error
        } catch (_: IOException) {
            partial.delete()
            throw UpdateFlowException(
                if (StatFs(activity.cacheDir.absolutePath).availableBytes < STORAGE_RESERVE_BYTES) {
                    UpdateFailure.STORAGE
                } else {
                    UpdateFailure.NETWORK
                }
            )
        } catch (_: Exception) {
            // Any other exception is reported as INVALID_RELEASE.
            throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
        } finally {
            if (!keepPartial) partial.delete()
        }
    }

    /**
     * Parses the downloaded archive through PackageManager without installing it; an unparsable
     * archive, or missing application info or package name, becomes INVALID_RELEASE.
     */
    private fun readArchiveMetadata(file: File): AndroidApkMetadata {
        val archiveInfo = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())
            ?: throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
        val applicationInfo = archiveInfo.applicationInfo
            ?: throw UpdateFlowException(UpdateFailure.INVALID_RELEASE)
        val fingerprints = signerFingerprints(archiveInfo)
        // Exactly one signer is required, so verifyApk compares a single fingerprint.
        if (fingerprints.size != 1) throw UpdateFlowException(UpdateFailure.SIGNATURE)
        // longVersionCode exists from API 28; older releases only have the int versionCode.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archiveInfo.versionCode.toLong()
        }
        // debuggable tests the FLAG_DEBUGGABLE bit: the infix and binds tighter than !=, so the
        // masked flags are compared with zero.
        return AndroidApkMetadata(
            packageName = archiveInfo.packageName ?: throw UpdateFlowException(UpdateFailure.INVALID_RELEASE),
            versionName = archiveInfo.versionName,
            versionCode = version,
            signingCertSha256 = fingerprints.single(),
            debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
        )
    }

    /**
     * Reads this package's own signer with the same flags; a missing package, or any signer count
     * other than one, is a SIGNATURE failure.
     */
    private fun installedSignerFingerprint(): String {
        val info = try {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(AndroidUpdatePolicy.PACKAGE_NAME, signingFlags())
        } catch (_: PackageManager.NameNotFoundException) {
            throw UpdateFlowException(UpdateFailure.SIGNATURE)
        }
        val fingerprints = signerFingerprints(info)
        if (fingerprints.size != 1) throw UpdateFlowException(UpdateFailure.SIGNATURE)
        return fingerprints.single()
    }

    /**
     * On API 28+, apkContentsSigners lists the current APK's signers; earlier releases use the
     * deprecated signatures array. Each certificate's bytes are SHA-256 hashed into uppercase
     * colon-separated hex, e.g. 32 digest bytes give 32 pairs and 31 colons, 95 characters.
     */
    @Suppress("DEPRECATION")
    private fun signerFingerprints(info: PackageInfo): List<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        if (signatures == null) throw UpdateFlowException(UpdateFailure.SIGNATURE)
        return signatures.map { signature ->
            toColonSeparatedHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        }
    }

    /**
     * Pairs with signerFingerprints: API 28+ needs GET_SIGNING_CERTIFICATES to fill signingInfo,
     * and older releases need GET_SIGNATURES.
     */
    @Suppress("DEPRECATION")
    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

    /**
     * Re-verifies the candidate and hands it to Android's package installer, which asks the user
     * to approve the installation.
     */
    private fun installVerifiedApk(manifest: AndroidUpdateManifest, candidate: VerifiedApk) {
        // Opening the installer needs a foreground activity; in the background the candidate goes
        // back into readyToInstall for a later tap.
        if (!isForeground) {
            readyToInstall?.file?.delete()
            readyToInstall = candidate
            updateNotice(
                manifest,
                "The update is verified. Return to MARS and tap Continue installation to open Android's installer.",
                readyToInstall = true
            )
            return
        }
        // The checks run again because time has passed since the download and the installed
        // version or signer may have changed; a rejection deletes the file.
        val preparedSession = try {
            if (
                AndroidUpdatePolicy.verifyApk(
                    manifest = manifest,
                    metadata = candidate.metadata,
                    actualSha256 = candidate.sha256,
                    installedVersionCode = installedVersionCode(),
                    installedSigningCertSha256 = installedSignerFingerprint()
                ) != null
            ) {
                candidate.file.delete()
                updateNotice(manifest, "The update no longer matches the installed app. MARS was not changed.")
                return
            }
            // A full install for this app's package, sized to the file; on API 31+ user
            // confirmation is explicitly required.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(AndroidUpdatePolicy.PACKAGE_NAME)
                setSize(candidate.file.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            // createSession returns an id that openSession turns into a session; a failure up to
            // here leaves no session to abandon.
            activity.packageManager.packageInstaller.let { installer ->
                installer.openSession(installer.createSession(params))
            }
        } catch (_: Exception) {
            installerPendingUserAction = false
            requestInFlight = false
            candidate.file.delete()
            updateNotice(manifest, "Android could not start the installer. Your current MARS app is unchanged; retry when ready.")
            return
        }

        try {
            // The APK is streamed into the session as base.apk, and fsync makes the written bytes
            // durable before commit.
            FileInputStream(candidate.file).use { input ->
                preparedSession.openWrite("base.apk", 0L, candidate.file.length()).use { output ->
                    input.copyTo(output)
                    preparedSession.fsync(output)
                }
            }
            // The request code is the version code, so each version gets its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes the extras for a repeated version. FLAG_MUTABLE on
            // API 31+ lets the installer add its status extras to the broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                activity,
                manifest.versionCode.toInt(),
                Intent(activity, UpdateInstallReceiver::class.java)
                    .setAction("${activity.packageName}.ANDROID_UPDATE_STATUS")
                    .putExtra(KEY_ANDROID_UPDATE_VERSION_CODE, manifest.versionCode),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            // Both flags are set before commit, so no check or download starts while the installer
            // waits for the user.
            installerPendingUserAction = true
            requestInFlight = true
            preparedSession.commit(pendingIntent.intentSender)
        } catch (_: Exception) {
            runCatching { preparedSession.abandon() }
            runCatching { preparedSession.close() }
            installerPendingUserAction = false
            requestInFlight = false
            candidate.file.delete()
            updateNotice(manifest, "Android could not start the installer. Your current MARS app is unchanged; retry when ready.")
            return
        }

        // After commit, the local file is deleted and polling watches for the outcome while in the
        // foreground.
        try {
            preparedSession.close()
            candidate.file.delete()
            updateNotice(
                manifest,
                "Android's installer is ready. Review the update and approve installation to continue.",
                busy = true
            )
            if (isForeground) {
                mainHandler.removeCallbacks(installerResultPoll)
                mainHandler.postDelayed(installerResultPoll, INSTALL_RESULT_POLL_MS)
            }
        } catch (_: Exception) {
            installerPendingUserAction = false
            requestInFlight = false
            candidate.file.delete()
            updateNotice(
                manifest,
                "Android could not start the installer. Your current MARS app is unchanged; retry when ready."
            )
        }
    }

    /**
     * Strictly greater: an equal version code is not an update.
     */
    private fun isNewerThanInstalled(candidateVersionCode: Long): Boolean =
        candidateVersionCode > installedVersionCode()

    /**
     * Reads this package's own version; getPackageInfo throws if the package is not found, which
     * pollInstallerResult turns into 0.
     */
    private fun installedVersionCode(): Long =
        @Suppress("DEPRECATION")
        activity.packageManager.getPackageInfo(AndroidUpdatePolicy.PACKAGE_NAME, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        }

    /**
     * notice is updated at once, so other methods see the latest state, while showNotice runs
     * later on the main thread and is skipped when the activity is closing.
     */
    private fun updateNotice(
        manifest: AndroidUpdateManifest,
        message: String,
        busy: Boolean = false,
        readyToInstall: Boolean = false
    ) {
        val next = AndroidUpdateNotice(manifest, message, busy, readyToInstall)
        notice = next
        mainHandler.post {
            if (!activity.isFinishing && !activity.isDestroyed) showNotice(next)
        }
    }

    /**
     * Decides whether a committed session has finished: it reads the installed version code (0 if
     * that fails) and any stored result for the noticed version, then asks
     * AndroidUpdatePolicy.installerCompletionState.
     */
    private fun pollInstallerResult() {
        if (!installerPendingUserAction) return
        if (!isForeground) {
            // Polling resumes from onForeground.
            return
        }
        val pendingNotice = notice
        // Without a notice there is no target version, so the pending state is dropped.
        if (pendingNotice == null) {
            installerPendingUserAction = false
            requestInFlight = false
            return
        }
        val manifest = pendingNotice.manifest
        val installed = runCatching { installedVersionCode() }.getOrDefault(0L)
        val recordedResult = consumeInstallResult(manifest.versionCode)
        when (
            AndroidUpdatePolicy.installerCompletionState(
                targetVersionCode = manifest.versionCode,
                installedVersionCode = installed,
                resultReceived = recordedResult != null
            )
        ) {
            // The target version is on the device, so the offer and the notice are cleared.
            AndroidInstallerCompletionState.INSTALLED -> {
                installerPendingUserAction = false
                requestInFlight = false
                notice = null
                activeManifest = null
                showNotice(null)
            }
            // The stored installer message becomes the notice, and the request flags are released.
            AndroidInstallerCompletionState.RESULT_RECEIVED -> {
                installerPendingUserAction = false
                requestInFlight = false
                updateNotice(manifest, recordedResult!!)
            }
            // Polls again every INSTALL_RESULT_POLL_MS (500 ms) while in the foreground.
            AndroidInstallerCompletionState.WAITING ->
                mainHandler.postDelayed(installerResultPoll, INSTALL_RESULT_POLL_MS)
        }
    }

    /**
     * Read-once: a result is returned only when the stored version code matches, and both keys are
     * then removed, so the result is shown once. For example, with 42 stored, a call for 43
     * returns null and removes nothing.
     */
    private fun consumeInstallResult(targetVersionCode: Long): String? {
        if (preferences.getLong(KEY_ANDROID_UPDATE_VERSION_CODE, -1L) != targetVersionCode) {
            return null
        }
        val result = preferences.getString(KEY_INSTALL_RESULT, null) ?: return null
        preferences.edit()
            .remove(KEY_INSTALL_RESULT)
            .remove(KEY_ANDROID_UPDATE_VERSION_CODE)
            .apply()
        return result
    }

    /**
     * Maps failures to user text; any exception that is not an UpdateFlowException gets the
     * network message.
     */
    private fun Throwable.toUserMessage(): String = when ((this as? UpdateFlowException)?.failure) {
        UpdateFailure.NETWORK ->
            "The update could not be downloaded. Check the connection and retry."
        UpdateFailure.STORAGE ->
            "There is not enough available storage. Free space and retry; MARS is unchanged."
        UpdateFailure.SIGNATURE,
        UpdateFailure.APK_HASH,
        UpdateFailure.PACKAGE,
        UpdateFailure.VERSION,
        UpdateFailure.DEBUGGABLE,
        UpdateFailure.INVALID_RELEASE ->
            "The downloaded update did not pass verification. It was discarded and MARS is unchanged."
        UpdateFailure.NOT_NEWER ->
            "A newer MARS version is already installed. No downgrade was made."
        UpdateFailure.INSTALL ->
            "The installer could not start. MARS is unchanged; retry when ready."
        null -> "The update could not be downloaded. Check the connection and retry."
    }

    /**
     * Extends IOException so it travels through the I/O paths; downloadAndVerify rethrows it
     * before its general IOException handler.
     */
    private class UpdateFlowException(val failure: UpdateFailure) : IOException()

    /**
     * Failure categories for user messages; the verification categories share one message.
     */
    private enum class UpdateFailure {
        NETWORK,
        STORAGE,
        INVALID_RELEASE,
        APK_HASH,
        PACKAGE,
        VERSION,
        SIGNATURE,
        DEBUGGABLE,
        NOT_NEWER,
        INSTALL,
        ;

        companion object {
            /**
             * Exhaustive mapping from AndroidUpdatePolicy rejections, so a new rejection value
             * fails to compile until it is mapped.
             */
            fun from(rejection: AndroidUpdateRejection): UpdateFailure = when (rejection) {
                AndroidUpdateRejection.INVALID_MANIFEST -> INVALID_RELEASE
                AndroidUpdateRejection.NOT_NEWER -> NOT_NEWER
                AndroidUpdateRejection.APK_HASH_MISMATCH -> APK_HASH
                AndroidUpdateRejection.PACKAGE_MISMATCH -> PACKAGE
                AndroidUpdateRejection.VERSION_MISMATCH -> VERSION
                AndroidUpdateRejection.SIGNING_CERTIFICATE_MISMATCH -> SIGNATURE
                AndroidUpdateRejection.DEBUGGABLE_APK -> DEBUGGABLE
            }
        }
    }

    /**
     * Keeps the file together with the metadata and hash it was verified against, so
     * installVerifiedApk can re-verify without rereading the file.
     */
    private data class VerifiedApk(val file: File, val metadata: AndroidApkMetadata, val sha256: String)

    private companion object {
        const val PREFERENCES = "mars_android_updates"
        const val KEY_LAST_CHECK_AT = "last_check_at"
        const val KEY_DISMISSED_OPTIONAL_VERSION = "dismissed_optional_version"
        const val KEY_INSTALL_RESULT = "install_result"
        const val KEY_ANDROID_UPDATE_VERSION_CODE = "android_update_version_code"
        /**
         * Marks that no version was dismissed; it is turned into null before it reaches
         * shouldOffer.
         */
        const val NO_DISMISSED_VERSION = -1L
        /**
         * 6 hours, which is 21,600,000 ms.
         */
        const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1_000L
        /**
         * 15 minutes, which is 900,000 ms, used after a failed check.
         */
        const val RETRY_INTERVAL_MS = 15L * 60L * 1_000L
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_TIMEOUT_MS = 30_000
        /**
         * 16 KiB is 16,384 bytes for the manifest, 128 MiB is 134,217,728 bytes for the APK, and 8
         * MiB of free space is kept beyond the APK.
         */
        const val MAX_MANIFEST_BYTES = 16 * 1024
        const val MAX_APK_BYTES = 128L * 1024L * 1024L
        const val STORAGE_RESERVE_BYTES = 8L * 1024L * 1024L
        const val UPDATE_CACHE_DIRECTORY = "verified-android-updates"
        const val INSTALL_RESULT_POLL_MS = 500L
        const val MANIFEST_URL = "https://updates.example/api/android/updates/latest.json"
        const val APK_URL = "https://updates.example/api/downloads/app-release.apk"
        const val APPROVED_SIGNER_FINGERPRINT =
            "01:5A:D3:77:C3:CD:D6:D7:E1:49:D1:6B:15:72:A9:1F:73:24:2C:66:EC:6B:DA:B0:F3:DD:F8:93:2F:CD:12:F0"

        /**
         * Reads the whole stream into memory and fails as soon as the total exceeds limit; exactly
         * limit bytes is accepted, e.g. with 16,384 a body of 16,385 bytes throws.
         */
        fun readBounded(input: InputStream, limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var total = 0
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > limit) throw IOException("Response exceeds its size limit.")
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        /**
         * The same bounded loop, but it writes to the file and then syncs the descriptor, so the
         * data is on disk before hashing; the returned byte count feeds the length check.
         */
        fun copyBoundedTo(input: InputStream, output: FileOutputStream, limit: Long): Long {
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                if (total > limit) throw IOException("APK exceeds its size limit.")
                output.write(buffer, 0, read)
            }
            output.fd.sync()
            return total
        }

        /**
         * Streams the file in 64 KiB chunks, so a large APK is never held in memory at once; the
         * result is lowercase hex.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return toHex(digest.digest())
        }

        /**
         * "%02x" on a Byte prints the unsigned value, e.g. -1 gives "ff" and 10 gives "0a"; 32
         * SHA-256 bytes give 64 characters.
         */
        fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /**
         * Uppercase pairs joined by colons, e.g. the bytes 10 and -1 give "0A:FF".
         */
        fun toColonSeparatedHex(bytes: ByteArray): String =
            bytes.joinToString(":") { "%02X".format(it) }
    }
}
