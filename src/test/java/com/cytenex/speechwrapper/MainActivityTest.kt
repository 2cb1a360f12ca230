/*
 * Runs MainActivity under Robolectric and checks what it does: the loaded URL, inset padding,
 * navigation filtering, console error display, the speech round trip and the update notice flow.
 * Each test gets a fresh temporary folder, served over HTTPS by UpdateServer, so serveManifest
 * changes what the next launched activity's update manager reads. Views are found by child index
 * in the root layout, matching the order onCreate adds them. settled() reaches the manager's
 * worker by reflection, so tests can wait for background work before asserting.
 */
package com.cytenex.speechwrapper

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URLEncoder
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val updateFolder = TemporaryFolder()
    /**
     * Started before and stopped after each test, so each test's folder is the one served.
     */
    private lateinit var server: UpdateServer

    @Before
    fun startUpdateServer() {
        // The server's key store is the file named by the JVM's javax.net.ssl.trustStore property,
        // so HTTPS clients in the test JVM accept its certificate.
        server = UpdateServer(updateFolder.root.toPath(), Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit")
    }

    @After
    fun stopUpdateServer() = server.close()

    @Test
    fun loadsTheNormalizedAppUrl() {
        // The test build's WEB_APP_URL is expected to normalize to this bare origin.
        assertEquals("https://web-app.example/", shadowOf(webView(launch())).lastLoadedUrl)
    }

    @Test
    fun padsContentClearOfTheSystemBars() {
        val root = root(launch())
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 24))
            .setInsets(WindowInsets.Type.tappableElement(), Insets.of(0, 0, 0, 48))
            .build()
        // Dispatching twice checks that padding does not accumulate.
        root.dispatchApplyWindowInsets(insets)
        root.dispatchApplyWindowInsets(insets)
        // 63 + 16: the status bar plus a 16 dp gap at density 1.
        assertEquals(63 + 16, root.paddingTop)
        // 48 is the larger of the 24 px navigation bar and the 48 px tappable inset, added to an
        // original bottom padding of 0.
        assertEquals(48, root.paddingBottom)
    }

    @Test
    fun keepsOnlyTrustedNavigationInTheWebView() {
        val webView = webView(launch())
        val client = shadowOf(webView).webViewClient
        // true means the WebViewClient cancelled the load.
        fun refused(url: String) = client.shouldOverrideUrlLoading(webView, request(url))
        val redirect = URLEncoder.encode("https://web-app.example/", "UTF-8")
        assertFalse(refused("https://web-app.example/missions/4"))
        // A shield page passes only with the build's org id and a redirect back to the app URL.
        assertFalse(refused("https://replit.com/__replshield?org_id=${BuildConfig.REPLIT_ORG_ID}&redirect=$redirect"))
        assertTrue(refused("https://elsewhere.example/"))
        assertTrue(refused("https://replit.com/__replshield?org_id=other-org&redirect=$redirect"))
    }

    @Test
    fun showsFatalConsoleErrorsOnly() {
        val activity = launch()
        val chrome = shadowOf(webView(activity)).webChromeClient
        // Index 1 is the page-error line.
        val pageError = root(activity).getChildAt(1) as TextView
        val csp = "Loading the script 'https://i.replit.com/script.js' violates the following Content Security " +
            "Policy directive: \"script-src 'self'\". The action has been blocked."
        chrome.onConsoleMessage(ConsoleMessage(csp, "https://app-console.example/", 0, ConsoleMessage.MessageLevel.ERROR))
        chrome.onConsoleMessage(ConsoleMessage("ready", "https://web-app.example/", 3, ConsoleMessage.MessageLevel.LOG))
        // Neither the expected block nor a LOG-level message makes the error line visible.
        assertEquals(View.GONE, pageError.visibility)
        chrome.onConsoleMessage(ConsoleMessage("boom", "https://web-app.example/", 9, ConsoleMessage.MessageLevel.ERROR))
        assertEquals(View.VISIBLE, pageError.visibility)
        assertEquals("The page reported an error: boom", pageError.text.toString())
    }

    @Test
    fun speechPrefersFutoAndReturnsTheTextToThePage() {
        installRecognizer("com.google.android.googlequicksearchbox")
        installRecognizer("org.futo.voiceinput")
        val activity = launch()
        startSpeech(activity)
        // With both recognizers installed, the first started request targets the
        // SpeechProvider.FUTO package.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("org.futo.voiceinput", request.intent.`package`)
        // Only the first result is sent, and its quotes come back escaped inside the event detail.
        val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("say \"go\"", "other"))
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, result)
        assertEquals(
            "window.dispatchEvent(new CustomEvent(\"androidspeechresult\", {detail: \"say \\\"go\\\"\"}))",
            shadowOf(webView(activity)).lastEvaluatedJavascript,
        )
    }

    @Test
    fun speechFallsBackToGoogleAndReportsACancelledResult() {
        installRecognizer("com.google.android.googlequicksearchbox")
        val activity = launch()
        startSpeech(activity)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.googlequicksearchbox", request.intent.`package`)
        // RESULT_CANCELED with no data is reported as no-result.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(speechError("no-result"), shadowOf(webView(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun speechWithoutProviderIsReportedToThePage() {
        // With no recognizer registered, the provider order is empty and the page receives
        // no-provider.
        val activity = launch()
        startSpeech(activity)
        assertEquals(speechError("no-provider"), shadowOf(webView(activity)).lastEvaluatedJavascript)
    }

    @Test
    fun offersOnlyAValidNewerVersion() {
        // Three launches against three manifests: an optional version 7 shows Update and Not now,
        // a required one hides Not now and changes the message, and versionCode 6 shows no panel.
        serveManifest(versionCode = 7, required = false)
        // settled waits for the manager's background work and the posts it made to the main
        // looper.
        var notice = notice(settled(launch()))
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals("Optional update available.", (notice.getChildAt(0) as TextView).text.toString())
        // The details line carries the manifest's versionName, 1.0.7.
        assertTrue((notice.getChildAt(1) as TextView).text.contains("1.0.7"))
        assertEquals("Update", (notice.getChildAt(2) as Button).text.toString())
        assertEquals(View.VISIBLE, notice.getChildAt(3).visibility)

        serveManifest(versionCode = 7, required = true)
        notice = notice(settled(launch()))
        assertEquals(
            "Required update available. MARS remains available while you review the update.",
            (notice.getChildAt(0) as TextView).text.toString(),
        )
        assertEquals(View.GONE, notice.getChildAt(3).visibility)

        serveManifest(versionCode = 6, required = false)
        assertEquals(View.GONE, notice(settled(launch())).visibility)
    }

    @Test
    fun notNowHidesTheOfferForGood() {
        serveManifest(versionCode = 7, required = false)
        val notice = notice(settled(launch()))
        // Child 3 is Not now; a fresh activity afterwards still shows nothing, so the dismissal
        // outlives the activity.
        notice.getChildAt(3).performClick()
        assertEquals(View.GONE, notice.visibility)
        assertEquals(View.GONE, notice(settled(launch())).visibility)
    }

    @Test
    fun updateAsksForInstallPermissionThenStopsAtThePinnedSignerCheck() {
        serveManifest(versionCode = 7, required = false)
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // With install permission refused, the update click must open the per-package
        // unknown-sources settings screen.
        packageManager.setCanRequestPackageInstalls(false)
        val activity = settled(launch())
        val notice = notice(activity)
        val message = notice.getChildAt(0) as TextView
        notice.getChildAt(2).performClick()
        settled(activity)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.cytenex.speechwrapper"), settings.data)
        assertEquals("Allow MARS to install apps from this source in Android Settings, then return here.", message.text.toString())

        packageManager.setCanRequestPackageInstalls(true)
        notice.getChildAt(2).performClick()
        // runOneTask delivers just the first queued post, which is expected to be the busy notice
        // with the update button disabled.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("Downloading and verifying the approved update…", message.text.toString())
        assertFalse(notice.getChildAt(2).isEnabled)
        // No app-release.apk is written to the folder, and the test expects the
        // verification-failure message with the button enabled again.
        settled(activity)
        assertEquals(
            "The downloaded update did not pass verification. It was discarded and MARS is unchanged.",
            message.text.toString(),
        )
        assertTrue(notice.getChildAt(2).isEnabled)
    }

    @Test
    fun installerOutcomeShowsOnTheNextOffer() {
        val context = RuntimeEnvironment.getApplication()
        // Imitates an installer status for versionCode 7; STATUS_FAILURE_ABORTED is later shown as
        // a cancellation.
        context.sendBroadcast(
            Intent("com.cytenex.speechwrapper.ANDROID_UPDATE_STATUS")
                .setClass(context, UpdateInstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(UpdateInstallReceiver.EXTRA_VERSION_CODE, 7L)
        )
        // idle lets the receiver run before the next launch.
        shadowOf(Looper.getMainLooper()).idle()
        serveManifest(versionCode = 7, required = false)
        // The stored outcome for version 7 replaces the usual offer message on the next launch.
        assertEquals(
            "Installation was canceled. MARS remains available; retry when ready.",
            (notice(settled(launch())).getChildAt(0) as TextView).text.toString(),
        )
    }

    /**
     * setup drives create, start and resume, so onResume has already notified the update manager.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * android.R.id.content holds the view passed to setContentView, which is the root
     * LinearLayout.
     */
    private fun root(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    private fun notice(activity: MainActivity) = root(activity).getChildAt(0) as LinearLayout

    private fun webView(activity: MainActivity) = root(activity).getChildAt(2) as WebView

    /** Waits for the update manager's single worker to finish what it was given, then runs its posts. */
    private fun settled(activity: MainActivity): MainActivity {
        // Depends on the private field names updateManager and worker; renaming either breaks this
        // helper. The empty task ends only after earlier tasks on the single worker, and the 20
        // second limit fails the test instead of hanging it.
        val manager = MainActivity::class.java.getDeclaredField("updateManager").apply { isAccessible = true }.get(activity)
        val worker = manager.javaClass.getDeclaredField("worker").apply { isAccessible = true }.get(manager)
        (worker as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun serveManifest(versionCode: Int, required: Boolean) {
        // trimMargin strips each line up to its |, joining the lines into one JSON object. Only
        // versionCode, versionName and required vary; apkUrl and the signer fingerprint come from
        // AndroidUpdatePolicy, so parse accepts them.
        updateFolder.root.resolve("latest.json").writeText(
            """{"packageName":"com.cytenex.speechwrapper","versionName":"1.0.$versionCode","versionCode":$versionCode,
            |"apkUrl":"${AndroidUpdatePolicy.APK_URL}","sha256":"${"ab".repeat(32)}",
            |"signingCertSha256":"${AndroidUpdatePolicy.COMPANY_CERT_SHA256}","releaseNotes":"Faster maps.",
            |"required":$required}""".trimMargin()
        )
    }

    private fun installRecognizer(packageName: String) {
        // Registers an activity with a RECOGNIZE_SPEECH intent filter under the package, which is
        // what isAvailable's package-pinned query looks for.
        val component = ComponentName(packageName, "$packageName.Recognizer")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    }

    /**
     * Calls the bridge directly on the main thread, where runOnUiThread runs startSpeech at once.
     */
    private fun startSpeech(activity: MainActivity) =
        (shadowOf(webView(activity)).getJavascriptInterface("AndroidSpeech") as MainActivity.SpeechBridge).start()

    /**
     * These details contain nothing that JSONObject.quote escapes, so plain quotes match the
     * script it produces.
     */
    private fun speechError(detail: String) =
        "window.dispatchEvent(new CustomEvent(\"androidspeecherror\", {detail: \"$detail\"}))"

    /**
     * Minimal request; the activity's client reads only its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
