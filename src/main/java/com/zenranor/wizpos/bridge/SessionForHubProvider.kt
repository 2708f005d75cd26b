/*
 * Returns activity.sessionForHub() each time it is invoked.
 */
package com.zenranor.wizpos.bridge

/** Supplies the activity's session for the hub. */
class SessionForHubProvider(private val activity: MainActivity) : () -> Pair<String, String> {
    override fun invoke(): Pair<String, String> = activity.sessionForHub()
}
