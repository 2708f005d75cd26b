/*
 * Invoking it calls loadUrl on activity.web with activity.startUrl().
 */
package com.zenranor.wizpos.bridge

/** Loads the activity's start URL into its WebView. */
class LoadStartUrlAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.web.loadUrl(activity.startUrl())
    }
}
