package com.zenranor.wizpos.bridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.zenranor.wizpos.bridge.hub.Hub
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app as the launcher does, and talks to its hub over HTTP. */
object TestApp {
    fun launch(url: String? = null): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).apply { if (url != null) data = Uri.parse(url) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Answers the device-mode chooser that is showing. */
    fun choose(hub: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog()
            .getButton(if (hub) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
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

    /** (status, body) of a request to [base] + [path]. */
    fun http(method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap(),
             base: String = "http://127.0.0.1:8787"): Pair<Int, String> {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        headers.forEach(conn::setRequestProperty)
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
        return code to text
    }
}
