/*
 * Hosts one WebView for the configured web app, padded clear of the system bars, and links it to
 * native features through small policy objects. onCreate builds the views, installs a
 * WebViewClient that lets only isTrustedNavigation URLs load and a WebChromeClient that shows
 * fatal console errors, then loads the normalized URL. Speech is a round trip: the page calls
 * window.AndroidSpeech.start(), startSpeech launches a recognizer for a result, and
 * onActivityResult answers with a DOM event. The AndroidUpdateManager follows the activity
 * lifecycle and reports through showNotice, whose buttons call back into it.
 */
package com.cytenex.speechwrapper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Shows the MARS web app in a WebView, keeps navigation on trusted pages, reports page errors,
 * hands speech input to the page and shows update offers from AndroidUpdateManager.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var pageError: TextView
    private lateinit var noticePanel: LinearLayout
    private lateinit var noticeMessage: TextView
    private lateinit var noticeDetails: TextView
    private lateinit var updateButton: Button
    private lateinit var dismissButton: Button
    /**
     * Created at the end of onCreate and driven by onResume, onPause and onDestroy; showNotice's
     * button listeners call back into it.
     */
    private lateinit var updateManager: AndroidUpdateManager
    /**
     * Stays null when BuildConfig.WEB_APP_URL fails normalization; isTrustedNavigation then
     * refuses every URL and nothing is loaded.
     */
    private var appUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pageError = TextView(this).apply { visibility = View.GONE }
        noticeMessage = TextView(this)
        noticeDetails = TextView(this)
        updateButton = Button(this)
        dismissButton = Button(this).apply { text = "Not now" }
        // Starts hidden, and its four children keep this order: message, details, update button,
        // dismiss button.
        noticePanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(noticeMessage)
            addView(noticeDetails)
            addView(updateButton)
            addView(dismissButton)
        }
        webView = WebView(this)
        // Child order is notice panel (0), page error (1), WebView (2), and the tests look views
        // up by these indexes; the WebView gets weight 1 with zero height, so it fills the height
        // the other two leave.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(noticePanel)
            addView(pageError)
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // Read once, so insets that arrive again do not add up.
        val originalTop = root.paddingTop
        val originalBottom = root.paddingBottom
        // Padding is always computed from the original values, not the current padding, so
        // dispatching the same insets twice gives the same result: a 63 px status bar at density 1
        // gives 63 plus a 16 dp gap, 79.
        root.setOnApplyWindowInsetsListener { view, insets ->
            val modern = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            // Below API 30 (R) the deprecated systemWindowInset values are read, and the
            // tappable-element inset is taken as 0.
            @Suppress("DEPRECATION")
            val statusBarTop = if (modern) insets.getInsets(WindowInsets.Type.statusBars()).top else insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            val systemBarBottom = if (modern) insets.getInsets(WindowInsets.Type.systemBars()).bottom else insets.systemWindowInsetBottom
            // bottomPaddingPx adds the larger of the two bottom insets to the original bottom
            // padding, so a 24 px navigation bar under a 48 px tappable area yields 48.
            val tappableBottom = if (modern) insets.getInsets(WindowInsets.Type.tappableElement()).bottom else 0
            view.setPadding(
                view.paddingLeft,
                AndroidContentInsetsPolicy.topPaddingPx(originalTop, statusBarTop, resources.displayMetrics.density),
                view.paddingRight,
                AndroidContentInsetsPolicy.bottomPaddingPx(originalBottom, systemBarBottom, tappableBottom),
            )
            // The insets are returned unchanged, so the children still receive them.
            insets
        }
        setContentView(root)

        // JavaScript is needed both for the page and for the AndroidSpeech interface; DOM storage
        // lets the page keep localStorage data.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Every navigation that is neither on the app's own origin nor an approved sign-in page
            // is refused and opened nowhere else.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !isTrustedNavigation(request.url)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Only FATAL_PAGE_ERROR reaches the screen; non-error messages and the expected
                // analytics CSP block are left to default handling.
                val disposition = WebConsolePolicy.classify(
                    consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR,
                    WebConsoleDiagnostic(consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()),
                )
                if (disposition == WebConsoleDisposition.FATAL_PAGE_ERROR) {
                    showPageError("The page reported an error: ${consoleMessage.message()}")
                }
                // Returning false keeps WebView's default handling of the message, such as logging
                // it.
                return false
            }
        }
        // The page reaches native speech only through SpeechBridge.start, exposed as
        // window.AndroidSpeech.
        webView.addJavascriptInterface(SpeechBridge(), "AndroidSpeech")

        appUrl = try {
            StableAppUrl.normalize(BuildConfig.WEB_APP_URL)
        } catch (error: IllegalArgumentException) {
            showPageError(error.message)
            null
        }
        appUrl?.let(webView::loadUrl)

        // Built last, so the views showNotice updates already exist when the manager first
        // reports.
        updateManager = AndroidUpdateManager(this, ::showNotice)
    }

    override fun onResume() {
        super.onResume()
        updateManager.onForeground()
    }

    override fun onPause() {
        updateManager.onBackground()
        super.onPause()
    }

    override fun onDestroy() {
        updateManager.close()
        super.onDestroy()
    }

    /**
     * Only SPEECH_REQUEST results are handled here. The first entry of EXTRA_RESULTS is sent and
     * later entries are dropped; a cancelled request, missing data or an empty list all become
     * androidspeecherror with detail no-result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != SPEECH_REQUEST) return super.onActivityResult(requestCode, resultCode, data)
        val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (resultCode == RESULT_OK && text != null) {
            dispatchSpeechEvent("androidspeechresult", text)
        } else {
            dispatchSpeechEvent("androidspeecherror", "no-result")
        }
    }

    /**
     * A URL passes when it is https and its host equals the app URL's host ignoring case, whatever
     * the path, or when TrustedNavigation accepts it as a sign-in page for
     * BuildConfig.REPLIT_ORG_ID. When there is no appUrl, nothing passes.
     */
    private fun isTrustedNavigation(url: Uri): Boolean {
        val trustedUrl = appUrl ?: return false
        return (url.scheme == "https" && url.host.equals(Uri.parse(trustedUrl).host, ignoreCase = true)) ||
            TrustedNavigation.isAllowedReplitAuthNavigation(url.toString(), trustedUrl, BuildConfig.REPLIT_ORG_ID)
    }

    /**
     * Also shows configuration errors from onCreate; a null message leaves the text empty.
     */
    private fun showPageError(message: String?) {
        pageError.text = message
        pageError.visibility = View.VISIBLE
    }

    /**
     * A null notice hides the panel. Listeners are replaced on every call, so clicks act on the
     * latest notice's manifest; while busy, both buttons are disabled, and a required update hides
     * the dismiss button.
     */
    private fun showNotice(notice: AndroidUpdateNotice?) {
        noticePanel.visibility = if (notice == null) View.GONE else View.VISIBLE
        if (notice == null) return
        noticeMessage.text = notice.message
        noticeDetails.text = "Version ${notice.manifest.versionName}\n${notice.manifest.releaseNotes}"
        updateButton.text = if (notice.readyToInstall) "Continue installation" else "Update"
        updateButton.isEnabled = !notice.busy
        updateButton.setOnClickListener { updateManager.downloadAndInstall(notice.manifest) }
        dismissButton.visibility = if (notice.manifest.required) View.GONE else View.VISIBLE
        dismissButton.isEnabled = !notice.busy
        dismissButton.setOnClickListener { updateManager.dismissOptional(notice.manifest) }
    }

    /**
     * setPackage pins the intent to one recognizer app, so availability and launch are checked per
     * provider.
     */
    private fun speechIntent(provider: SpeechProvider): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .setPackage(
                when (provider) {
                    SpeechProvider.FUTO -> "org.futo.voiceinput"
                    SpeechProvider.GOOGLE -> "com.google.android.googlequicksearchbox"
                }
            )

    /**
     * True when the package manager lists at least one activity that handles this provider's
     * pinned intent.
     */
    private fun isAvailable(provider: SpeechProvider): Boolean =
        packageManager.queryIntentActivities(speechIntent(provider), 0).isNotEmpty()

    /**
     * SpeechProviderPolicy puts SpeechProvider.FUTO before GOOGLE and leaves out unavailable ones.
     * If a launch still throws ActivityNotFoundException, the loop moves on to the next provider.
     */
    private fun startSpeech() {
        val providers = SpeechProviderPolicy.order(isAvailable(SpeechProvider.FUTO), isAvailable(SpeechProvider.GOOGLE))
        for (provider in providers) {
            try {
                startActivityForResult(speechIntent(provider), SPEECH_REQUEST)
                return
            } catch (_: ActivityNotFoundException) {
                // The next provider in the order is tried.
            }
        }
        // Reached when the order is empty or every launch threw.
        dispatchSpeechEvent("androidspeecherror", "no-provider")
    }

    /**
     * Events rather than function calls, so a page without a handler raises no console error.
     */
    private fun dispatchSpeechEvent(name: String, detail: String) {
        // JSONObject.quote turns detail into a JavaScript string literal, so quotes in recognized
        // text stay inside it: say "go" is sent as "say \"go\"". name is inserted unquoted, and
        // callers pass only fixed event names.
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(\"$name\", {detail: ${JSONObject.quote(detail)}}))",
            null,
        )
    }

    /**
     * The page's speech entry point, exposed as window.AndroidSpeech.
     */
    inner class SpeechBridge {
        /**
         * JavaScript interface methods run on a WebView background thread, so start hops to the UI
         * thread before it launches an activity or touches the WebView.
         */
        @JavascriptInterface
        fun start() = runOnUiThread { startSpeech() }
    }

    private companion object {
        /**
         * onActivityResult matches this request code to tell speech results from other results.
         */
        const val SPEECH_REQUEST = 1
    }
}
