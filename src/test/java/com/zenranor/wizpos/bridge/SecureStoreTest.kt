package com.zenranor.wizpos.bridge

import android.content.Context
import com.zenranor.wizpos.bridge.stubs.AndroidKeyStoreStub
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    private lateinit var activity: MainActivity
    private val bridge get() = TestApp.bridge(activity)
    private val stored get() = activity.getSharedPreferences("wizpos_secure", Context.MODE_PRIVATE)

    @Before fun start() {
        Security.addProvider(AndroidKeyStoreStub())
        activity = TestApp.launch()
    }

    @After fun tearDown() = TestApp.reset()

    @Test fun aValuePutIsReadBackSealedUntilRemoved() {
        assertTrue(bridge.securePut("api_key", "s3cret-value"))
        assertEquals("s3cret-value", bridge.secureGet("api_key"))
        // The stored form must not contain the secret as plain text.
        assertFalse(stored.getString("api_key", "")!!.contains("s3cret-value"))
        assertTrue(bridge.secureRemove("api_key"))
        assertNull(bridge.secureGet("api_key"))
    }

    @Test fun aTamperedOrNeverStoredValueReadsAsNull() {
        bridge.securePut("api_key", "s3cret-value")
        // The sealed value is kept as two parts joined by a colon, and only the second part is
        // altered.
        val (iv, body) = stored.getString("api_key", "")!!.split(":")
        // Flipping the first character to B when it is A, and to A otherwise, always changes it.
        val flipped = (if (body[0] == 'A') 'B' else 'A') + body.substring(1)
        stored.edit().putString("api_key", "$iv:$flipped").commit()
        // An altered ciphertext fails to unseal and reads as null rather than throwing into the
        // page.
        assertNull(bridge.secureGet("api_key"))
        assertNull(bridge.secureGet("never_stored"))
    }
}
