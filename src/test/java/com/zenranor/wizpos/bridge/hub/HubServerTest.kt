package com.zenranor.wizpos.bridge.hub

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.zenranor.wizpos.bridge.MainActivity
import com.zenranor.wizpos.bridge.TestApp
import com.zenranor.wizpos.bridge.TestApp.http
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HubServerTest {
    private lateinit var bridge: MainActivity.Bridge
    private lateinit var token: String

    @Before fun startHub() {
        bridge = TestApp.bridge(TestApp.startHub())
        token = bridge.hubToken()
    }

    @After fun tearDown() = TestApp.reset()

    private fun pair(code: String) = http("POST", "/hub/v1/pair", """{"code":"$code","device":"till 2"}""")

    private fun newCode() = JSONObject(bridge.hubPairCode()).getString("code")

    private fun json(reply: Pair<Int, String>) = JSONObject(reply.second)

    private fun postOrder(ref: String, total: Double = 2.5) =
        http("POST", "/hub/v1/orders", """{"client_ref":"$ref","total":$total}""", token)

    @Test fun healthNeedsNoTokenAndPreflightAnswers204() {
        val (code, body) = http("GET", "/hub/v1/health")
        assertEquals(200, code)
        assertTrue(JSONObject(body).getBoolean("ok"))
        assertEquals(204, http("OPTIONS", "/hub/v1/orders").first)
    }

    @Test fun aCodeFromTheBridgePairsOnceAndReturnsTheToken() {
        val code = newCode()
        val reply = pair(code)
        assertEquals(200, reply.first)
        assertEquals(token, json(reply).getString("token"))
        // A code is spent once it pairs, so the second attempt answers 410 Gone.
        assertEquals(410, pair(code).first)
    }

    @Test fun wrongCodesCountDownAndTheFifthLocks() {
        val code = newCode()
        // The wrong code only has to differ from the real one.
        val wrong = if (code == "000000") "000001" else "000000"
        // The first four wrong tries answer with 4, 3, 2 and 1 attempts left.
        for (left in 4 downTo 1) assertEquals(left, json(pair(wrong)).getInt("attempts_left"))
        val locked = pair(wrong)
        assertEquals(410, locked.first)
        assertEquals("pairing_locked", json(locked).getString("error"))
        // Once locked, even the correct code is refused.
        assertEquals(410, pair(code).first)
    }

    @Test fun anExpiredCodeIsClosedAndABodyThatIsNotJsonIs400() {
        val code = newCode()
        // Moving the stored expiry 1 ms into the past closes pairing without waiting.
        Hub.store!!.setSetting("pair_code_expires", (System.currentTimeMillis() - 1).toString())
        assertEquals("pairing_closed", json(pair(code)).getString("error"))
        assertEquals(400, http("POST", "/hub/v1/pair", "code=123456").first)
    }

    @Test fun everyOtherRouteTakesTheTokenAsHeaderOrQuery() {
        assertEquals(200, http("GET", "/hub/v1/status", token = token).first)
        assertEquals(200, http("GET", "/hub/v1/status?token=$token").first)
        assertEquals(401, http("GET", "/hub/v1/status").first)
        // A token with an extra leading character must fail, so the check cannot accept a token
        // that only ends in the right one.
        assertEquals(401, http("GET", "/hub/v1/status", token = "x$token").first)
    }

    @Test fun menuIsStoredAndGivenBackAndMustBeAnArray() {
        val menu = """[{"id":"7","name":"Tea"},{"product_id":"8","name":"Scone"}]"""
        assertEquals(2, json(http("PUT", "/hub/v1/menu", menu, token)).getInt("stored"))
        // Comparing against JSONArray(menu).toString() allows for reformatting but requires the
        // items and their order to be kept.
        assertEquals(JSONArray(menu).toString(), http("GET", "/hub/v1/menu", token = token).second)
        assertEquals(400, http("PUT", "/hub/v1/menu", """{"id":"7"}""", token).first)
    }

    @Test fun ordersQueueOncePerClientRefAndListPending() {
        val first = postOrder("till2-1")
        assertEquals(201, first.first)
        // Posting the same client_ref again answers 200 with duplicate=true and the first order's
        // id, not a second row.
        val again = postOrder("till2-1")
        assertEquals(200, again.first)
        assertTrue(json(again).getBoolean("duplicate"))
        assertEquals(json(first).getLong("id"), json(again).getLong("id"))
        // An order without client_ref is refused.
        assertEquals(400, http("POST", "/hub/v1/orders", """{"total":1}""", token).first)
        postOrder("till2-2")
        assertEquals(2, JSONArray(http("GET", "/hub/v1/orders", token = token).second).length())
        // limit=1 caps the pending list at one of the two orders.
        assertEquals(1, JSONArray(http("GET", "/hub/v1/orders?limit=1", token = token).second).length())
    }

    @Test fun salesCountAndValueTheQueuedOrders() {
        postOrder("till2-1", 2.5)
        postOrder("till2-2", 4.0)
        val sales = json(http("GET", "/hub/v1/sales?hours=1", token = token))
        assertEquals(2, sales.getInt("orders"))
        // The value is the sum of the queued totals, 2.5 + 4.0 = 6.5.
        assertEquals(6.5, sales.getDouble("value"), 0.001)
    }

    @Test fun statusCountsMenuAndOrdersAndTheLandingPageIsHtml() {
        http("PUT", "/hub/v1/menu", """[{"id":"7"}]""", token)
        postOrder("till2-1")
        val status = json(http("GET", "/hub/v1/status", token = token))
        assertEquals(1, status.getInt("menu_items"))
        assertEquals(1, status.getJSONObject("orders").getInt("pending"))
        // The landing page takes the token as a query parameter, as a browser would open it.
        val page = http("GET", "/?token=$token")
        assertEquals(200, page.first)
        assertTrue(page.second.startsWith("<!doctype html>"))
    }

    @Test fun hubIsAdvertisedOverMdns() {
        // Idling lets the NSD registration posted to the main looper run.
        TestApp.idle()
        val status = JSONObject(bridge.hubStatus())
        val nsd = RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager
        val wanted = NsdServiceInfo().apply {
            // The service name carries the hub_id the status reports, so the listener is found
            // under that exact name.
            serviceName = "WizPOS Hub ${status.getString("hub_id")}"
            serviceType = Hub.SERVICE_TYPE
        }
        val registered = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(wanted))
        assertEquals(8787, registered?.port)
        assertEquals("", status.getString("discovery_error"))
    }
}
