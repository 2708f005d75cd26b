/*
 * Callback that does nothing when invoked.
 */
package com.zenranor.wizpos.bridge

/** A no-op callback used by the device-mode chooser. */
private object ChooseDeviceModeAction : () -> Unit {
    override fun invoke() {}
}
