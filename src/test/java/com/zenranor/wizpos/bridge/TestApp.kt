package com.zenranor.wizpos.bridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import com.zenranor.wizpos.bridge.hub.Hub
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app as the launcher does, and talks to its hub over HTTP. */
object TestApp {
    fun launch(url: String? = null): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).apply { if (url != null) data = Uri.parse(url) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Launches the app and makes it the shop's hub. */
    fun startHub(url: String? = null): MainActivity = launch(url).also { choose(hub = true) }

    /** Answers the device-mode chooser that is showing. */
    fun choose(hub: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog()
            .getButton(if (hub) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /** Plays the signed-in page: the login's session cookie, then the nonce the loaded page holds. */
    fun signIn(activity: MainActivity, cookie: String, nonce: String) {
        CookieManager.getInstance().setCookie(activity.startUrl(), cookie)
        val web = shadowOf(activity.web)
        web.webViewClient.onPageFinished(activity.web, activity.startUrl())
        web.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(nonce))
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun bridge(activity: MainActivity) =
        shadowOf(activity.web).getJavascriptInterface("WizPosBridge") as MainActivity.Bridge

    /** Stops the hub and drops its store, which the Hub object would keep into the next test. */
    fun reset() {
        Hub.stop()
        idle()
        Hub.store?.close()
        Hub.store = null
    }

    /** (status, body) of a request to the hub. */
    fun http(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:8787$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (token != null) conn.setRequestProperty("X-Hub-Token", token)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        return code to text
    }
}
