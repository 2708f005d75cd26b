/*
 * Handles the first navigation in a popup WebView by passing its URL to the activity's handOff,
 * then destroying the popup.
 */
package com.zenranor.wizpos.bridge

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Client for popup windows: the URL the popup tries to load is handed off
 * through the activity and the popup WebView is torn down.
 */
class OnCreateWindowClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL skips the hand-off, but the popup is still destroyed.
        request?.url?.toString()?.let(activity::handOff)
        view?.destroy()
        // Returning true stops the popup from loading the URL itself.
        return true
    }
}
