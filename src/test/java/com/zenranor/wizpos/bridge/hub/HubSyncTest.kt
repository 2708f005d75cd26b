/*
 * Runs the hub against ShopApiStub, a local shop API that accepts only the given cookie and nonce,
 * and checks what syncing sends and what it leaves. An accepted order arrives once with a UTC
 * timestamp and station fields and is counted as synced. A rejected session stops the batch after
 * one attempt, an unreachable shop leaves the order pending, a menu pull stores the shop's
 * products, and a missing session answers not_signed_in.
 */
package com.zenranor.wizpos.bridge.hub

import com.zenranor.wizpos.bridge.TestApp
import com.zenranor.wizpos.bridge.TestApp.http
import com.zenranor.wizpos.bridge.stubs.ShopApiStub
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubSyncTest {
    /**
     * Port 0 lets the system pick a free port, read back through shop.port; each test gets its own
     * shop.
     */
    private val shop = ShopApiStub(0, File("stubs/products.json"), COOKIE, NONCE).start()

    @After fun tearDown() {
        TestApp.reset()
        shop.stop()
    }

    /** Starts the app on the shop, as its hub, signed in with [nonce]; returns the hub token. */
    private fun hub(nonce: String? = NONCE): String {
        // Starting on the shop's URL makes it the origin from which the hub builds its REST base
        // and takes its cookies.
        val activity = TestApp.startHub("http://127.0.0.1:${shop.port}/login/")
        // A null nonce skips the sign-in, leaving the hub with no session.
        if (nonce != null) TestApp.signIn(activity, COOKIE, nonce)
        return TestApp.bridge(activity).hubToken()
    }

    private fun order(token: String, ref: String) = http("POST", "/hub/v1/orders",
        """{"client_ref":"$ref","total":3.4,"items":[{"product_id":"101","qty":1}]}""", token)

    private fun orderCounts(token: String) =
        JSONObject(http("GET", "/hub/v1/status", token = token).second).getJSONObject("orders")

    @Test fun queuedOrderReachesTheShopWithItsStationAndIsSynced() {
        val token = hub()
        order(token, "till1-0001")
        val (code, body) = http("POST", "/hub/v1/sync", token = token)
        assertEquals(200, code)
        assertTrue(JSONObject(body).getBoolean("ok"))
        val sent = shop.orders.single()
        assertEquals("till1-0001", sent.getString("client_ref"))
        // sold_at must be UTC to the second in the form 2024-01-31T09:05:00Z.
        assertTrue(sent.getString("sold_at").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ""")))
        val item = sent.getJSONArray("items").getJSONObject(0)
        assertEquals("bar", item.getString("station"))
        assertEquals("bar-101-7f3a", item.getString("station_proof"))
        assertEquals(1, orderCounts(token).getInt("synced"))
    }

    @Test fun rejectedSessionStopsTheBatchAndLeavesOrdersPending() {
        val token = hub(nonce = "stale")
        order(token, "till1-0001")
        order(token, "till1-0002")
        val (code, body) = http("POST", "/hub/v1/sync", token = token)
        assertEquals(207, code)
        // The shop rejects the stale nonce on the first order, so the second is never attempted
        // and both stay pending.
        assertEquals(1, JSONObject(body).getInt("attempted"))
        assertTrue(shop.orders.isEmpty())
        assertEquals(2, orderCounts(token).getInt("pending"))
    }

    @Test fun offlineSyncsLeaveTheSalePendingPastTwentyRuns() {
        val token = hub()
        order(token, "till1-0001")
        shop.stop()
        // Twenty-one failed runs leave the sale pending rather than dropping it.
        repeat(21) { http("POST", "/hub/v1/sync", token = token) }
        assertEquals(1, orderCounts(token).getInt("pending"))
    }

    @Test fun menuPullStoresTheShopsProducts() {
        val token = hub()
        val (code, body) = http("POST", "/hub/v1/menu/pull", token = token)
        assertEquals(200, code)
        // stubs/products.json yields four stored menu items, the first named Flat white.
        assertEquals(4, JSONObject(body).getInt("stored"))
        val menu = JSONArray(http("GET", "/hub/v1/menu", token = token).second)
        assertEquals("Flat white", menu.getJSONObject(0).getString("name"))
    }

    @Test fun withNoSessionSyncAnswersNotSignedIn() {
        val token = hub(nonce = null)
        val (code, body) = http("POST", "/hub/v1/sync", token = token)
        assertEquals(207, code)
        assertEquals("not_signed_in", JSONObject(body).getString("error"))
    }

    companion object {
        const val COOKIE = "wordpress_logged_in=shop"
        const val NONCE = "n0nce"
    }
}
