/*
 * Checks printing through the hub's HTTP route and through the page bridge, with the printer stub
 * writing what it receives to printer.out in the app's files folder. A job must arrive byte for
 * byte, keep its label and count as a job. Input that is not Base64, is empty, or is over 64 KiB
 * must be refused.
 */
package com.zenranor.wizpos.bridge.hub

import android.util.Base64
import com.zenranor.wizpos.bridge.MainActivity
import com.zenranor.wizpos.bridge.TestApp
import com.zenranor.wizpos.bridge.TestApp.http
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    private lateinit var activity: MainActivity
    private lateinit var token: String

    @Before fun startHub() {
        activity = TestApp.startHub()
        token = TestApp.bridge(activity).hubToken()
    }

    @After fun tearDown() = TestApp.reset()

    private val printed get() = File(activity.filesDir, "printer.out").readBytes()

    private fun print(data: String) = http("POST", "/hub/v1/print", """{"data":"$data","label":"Table 4"}""", token)

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test fun aJobReachesThePrinterByteForByte() {
        // Control bytes around a text line check that non-text bytes pass through unchanged.
        val receipt = byteArrayOf(0x1b, 0x40) + "Flat white 3.40\n".toByteArray() + byteArrayOf(0x1d, 0x56, 0)
        val (code, body) = print(b64(receipt))
        assertEquals(200, code)
        assertTrue(JSONObject(body).getBoolean("printed"))
        assertArrayEquals(receipt, printed)
        assertEquals("Table 4", Hub.store!!.getSetting("last_print_label"))
        val status = http("GET", "/hub/v1/printer", token = token)
        assertEquals(200, status.first)
        assertEquals(1, JSONObject(status.second).getInt("jobs"))
    }

    @Test fun dataThatIsNotBase64EmptyOrOver64KiBIsRefused() {
        assertEquals(400, print("not base64!").first)
        assertEquals(400, print("").first)
        // 64 × 1024 + 1 = 65537 bytes is one byte over the limit, so it gets 413 rather than 400.
        assertEquals(413, print(b64(ByteArray(64 * 1024 + 1))).first)
    }

    @Test fun theBridgePrintsToo() {
        // The bridge's print returns an empty string on success.
        assertEquals("", TestApp.bridge(activity).print(b64("Receipt\n".toByteArray())))
        assertEquals("Receipt\n", String(printed))
        // bytes is 8, the length of "Receipt\n".
        assertEquals(8, JSONObject(TestApp.bridge(activity).printerStatus()).getInt("bytes"))
    }
}
