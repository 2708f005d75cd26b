/*
 * Stand-in for the receipt printer, a device that can't be had here. Each job's bytes are appended
 * to printer.out in the app's files folder, and the status says how many jobs and bytes went there.
 */
package com.zenranor.wizpos.bridge.stubs

import android.content.Context
import java.io.File
import org.json.JSONObject

class PrinterStub(context: Context) {
    private val out = File(context.filesDir, "printer.out")
    private var jobs = 0
    private var bytes = 0L

    /** The printer's status as JSON. */
    @Synchronized
    fun status(): String = JSONObject()
        .put("printer", "file stand-in")
        .put("jobs", jobs)
        .put("bytes", bytes)
        .put("path", out.absolutePath)
        .toString()

    /** Prints [data]: "" when printed, else the error. */
    @Synchronized
    fun write(data: ByteArray): String = try {
        out.appendBytes(data)
        jobs++
        bytes += data.size
        ""
    } catch (e: Exception) {
        "print_failed: ${e.message}"
    }
}
