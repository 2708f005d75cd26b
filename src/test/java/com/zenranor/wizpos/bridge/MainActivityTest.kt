/*
 * Drives MainActivity through TestApp under Robolectric: which URL it loads, how a popup window is
 * handed off, and how the device-mode choice is stored and applied at the next launch.
 * TestApp.reset after each test stops the hub so that Hub.isRunning starts false.
 */
package com.zenranor.wizpos.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.zenranor.wizpos.bridge.TestApp.choose
import com.zenranor.wizpos.bridge.TestApp.launch
import com.zenranor.wizpos.bridge.hub.Hub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() = TestApp.reset()

    @Test fun loadsTheIntentsUrlElseTheBuildsStartUrl() {
        // A launch with a data URI loads that URI, and a launch without one loads the build's
        // START_URL.
        assertEquals("http://127.0.0.1:9/pos/", shadowOf(launch("http://127.0.0.1:9/pos/").web).lastLoadedUrl)
        assertEquals(BuildConfig.START_URL, shadowOf(launch().web).lastLoadedUrl)
    }

    @Test fun popupHandsItsUrlOffAndIsDestroyed() {
        val activity = launch()
        val transport = activity.web.WebViewTransport()
        // This simulates a page opening a new window: the transport carries the popup back, as
        // WebView's own message would.
        assertTrue(shadowOf(activity.web).webChromeClient.onCreateWindow(
            activity.web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://pay.example/checkout")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the popup claimed the navigation itself instead of loading the checkout page.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://pay.example/checkout", started.dataString)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test fun hubChoiceStartsTheHubAndIsKeptForTheNextStart() {
        launch()
        choose(hub = true)
        assertTrue(Hub.isRunning)
        // Resetting the hub and the dialog record before relaunching shows that the launch itself
        // restarted the hub without asking again.
        TestApp.reset()
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(Hub.isRunning)
    }

    @Test fun tillChoiceStopsTheHubAndAsksNothingNextTime() {
        val activity = TestApp.startHub()
        // The bridge call only posts to the UI thread, so the looper must idle before the dialog
        // exists.
        TestApp.bridge(activity).chooseDeviceMode()
        TestApp.idle()
        choose(hub = false)
        assertFalse(Hub.isRunning)
        // The stored mode is read straight from the preferences file to show that the till choice
        // persisted.
        assertEquals("till", RuntimeEnvironment.getApplication()
            .getSharedPreferences("wizpos_bridge", Context.MODE_PRIVATE).getString("device_mode", ""))
        ShadowAlertDialog.reset()
        launch()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(Hub.isRunning)
    }
}
