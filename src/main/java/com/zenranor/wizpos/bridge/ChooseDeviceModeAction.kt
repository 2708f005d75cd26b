/*
 * Callback that does nothing when invoked.
 */
package com.zenranor.wizpos.bridge

/** A no-op callback used by the device-mode chooser. */
object ChooseDeviceModeAction : () -> Unit {
    override fun invoke() {}
}
