/*
 * The launcher activity: a WebView showing the web POS, the page's JavaScript bridge, and the
 * device-mode chooser that makes this device a till or the shop's hub. The choice is kept and
 * applied at the next start.
 */
package com.zenranor.wizpos.bridge

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenranor.wizpos.bridge.hub.Hub
import com.zenranor.wizpos.bridge.stubs.PrinterStub
import org.json.JSONArray
import org.json.JSONTokener

class MainActivity : Activity() {

    lateinit var web: WebView

    /** The REST nonce of the open page, read after each page load; "" when it has none. */
    @Volatile
    private var nonce = ""

    /**
     * Builds the WebView, wires the session and printer into Hub, loads the start URL, and only
     * then acts on the stored device mode, so the hub always starts with its session and printer
     * already configured.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.WEBVIEW_DEBUG)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Without multiple-window support WebView never calls onCreateWindow, so window.open and
        // target=_blank links would not reach the popup handling below.
        web.settings.setSupportMultipleWindows(true)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // evaluateJavascript hands back the expression's value as JSON, so a nonce arrives
                // quoted and JSONTokener unquotes it; when wpApiSettings is missing the result is
                // "null" or not a string and the nonce becomes "", for example "\"abc\"" gives abc
                // and "null" gives "".
                view.evaluateJavascript("window.wpApiSettings && wpApiSettings.nonce") {
                    nonce = (JSONTokener(it ?: "null").nextValue() as? String).orEmpty()
                }
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            // Each popup gets a fresh WebView driven by OnCreateWindowClient, which the tests show
            // hands the popup's URL to another app and destroys the popup; returning true and
            // sending the message tells WebView the new window is in place.
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val popup = WebView(this@MainActivity)
                popup.webViewClient = OnCreateWindowClient(this@MainActivity)
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
        // The page reaches the bridge by this name, so renaming it breaks every call the page
        // makes.
        web.addJavascriptInterface(Bridge(), "WizPosBridge")
        setContentView(web)

        Hub.configureSession("${origin()}/wp-json/wizresto/v1/", SessionForHubProvider(this))
        val printer = PrinterStub(this)
        Hub.configurePrinter(printer::status, printer::write)
        LoadStartUrlAction(this)()

        // A missing or unknown mode, as on the first start, shows the chooser; hub mode starts the
        // hub on every launch, while till mode starts nothing.
        when (prefs().getString(KEY_DEVICE_MODE, "")) {
            MODE_HUB -> startHub()
            MODE_TILL -> {}
            else -> chooseDeviceMode()
        }
    }

    /** The URL the launching intent carries as its data, else the build's start URL. */
    fun startUrl(): String = intent?.dataString ?: BuildConfig.START_URL

    /** Opens [url] in another app. */
    fun handOff(url: String) {
        // startActivity throws ActivityNotFoundException when no installed app handles the URL.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** (cookie header for the start URL, REST nonce of the open page). */
    fun sessionForHub(): Pair<String, String> =
        (CookieManager.getInstance().getCookie(startUrl()) ?: "") to nonce

    private fun origin(): String = Uri.parse(startUrl()).let { "${it.scheme}://${it.encodedAuthority}" }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each button stores its choice before acting, so the next onCreate skips the dialog and
     * applies the stored mode.
     */
    private fun chooseDeviceMode() {
        AlertDialog.Builder(this)
            .setTitle("What is this device?")
            .setMessage("A till takes orders. The shop's hub also serves the other devices and keeps orders while offline.")
            .setPositiveButton("The shop's hub") { _, _ ->
                prefs().edit().putString(KEY_DEVICE_MODE, MODE_HUB).apply()
                startHub()
            }
            .setNegativeButton("A till") { _, _ ->
                prefs().edit().putString(KEY_DEVICE_MODE, MODE_TILL).apply()
                stopHub()
                ChooseDeviceModeAction()
            }
            .show()
    }

    private fun startHub() {
        // HAS_HUB picks the separate hub service, given the page's origin; other builds run the
        // in-process Hub instead.
        if (BuildConfig.HAS_HUB) GoHubService.start(this, webOrigin = origin()) else Hub.start(this)
    }

    private fun stopHub() {
        if (BuildConfig.HAS_HUB) GoHubService.stop(this) else Hub.stop()
    }

    /** The page's JavaScript interface, named "WizPosBridge". JSON goes back as strings. */
    inner class Bridge {
        /**
         * WebView calls these methods on its own background thread rather than the main thread, so
         * any that touch the UI must post to it, as chooseDeviceMode does.
         */
        @JavascriptInterface fun hubStatus(): String = Hub.statusJson(this@MainActivity).toString()
        @JavascriptInterface fun hubPairCode(): String = Hub.newPairCode(this@MainActivity).toString()
        @JavascriptInterface fun hubPairSecondsLeft(): Long = Hub.pairCodeSecondsLeft(this@MainActivity)
        @JavascriptInterface fun hubUrls(): String = JSONArray(Hub.urls()).toString()
        @JavascriptInterface fun hubToken(): String = Hub.token(this@MainActivity)
        @JavascriptInterface fun hubSyncNow(): String = Hub.syncNow().toString()
        @JavascriptInterface fun hubPullMenu(): Int = Hub.pullMenuNow()
        @JavascriptInterface fun printerStatus(): String = Hub.printerStatusJson()
        /**
         * Base64.decode throws IllegalArgumentException when the page sends text that is not
         * Base64.
         */
        @JavascriptInterface fun print(base64: String): String = Hub.printBytes(Base64.decode(base64, Base64.DEFAULT))
        @JavascriptInterface fun securePut(name: String, value: String): Boolean = SecureStore.put(this@MainActivity, name, value)
        /**
         * A name that was never stored or fails to unseal gives null, which the page sees as null.
         */
        @JavascriptInterface fun secureGet(name: String): String? = SecureStore.get(this@MainActivity, name)
        @JavascriptInterface fun secureRemove(name: String): Boolean = SecureStore.remove(this@MainActivity, name)
        @JavascriptInterface fun chooseDeviceMode() = runOnUiThread { this@MainActivity.chooseDeviceMode() }
    }

    companion object {
        /** The preferences file GoHubService also keeps its last message in. */
        private const val PREFS = "wizpos_bridge"
        private const val KEY_DEVICE_MODE = "device_mode"
        private const val MODE_HUB = "hub"
        private const val MODE_TILL = "till"
    }
}
