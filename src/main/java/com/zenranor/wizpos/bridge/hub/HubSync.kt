package com.zenranor.wizpos.bridge.hub

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pushes queued hub orders to the cloud API.
 *
 * Each pending order is enriched with station routing from the local menu,
 * then posted to /orders with the session cookie and csrf token supplied by
 * the session provider. A failure leaves the order queued, so an offline sale
 * is not lost.
 *
 * Returns JSON describing the run so callers can show sync status.
 */
class HubSync(
    private val store: HubStore,
    private val apiBase: String,
    /** Returns Pair(session cookie header, csrf token) or blanks if not signed in. */
    private val session: () -> Pair<String, String>,
) {
    companion object {
        private const val BATCH = 20
        private const val TAG = ""
        private const val CONNECT_TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 20000
    }

    // -- sync health --
    @Volatile var lastRunAt: Long = 0L
        private set
    @Volatile var lastError: String = ""
        private set

    fun syncOnce(limit: Int = BATCH): JSONObject {
        lastRunAt = System.currentTimeMillis()
        val (sessionCookie, csrf) = session()
        if (sessionCookie.isEmpty()) {
            lastError = "not_signed_in"
            store.setSetting("sync_last_error", lastError)
            return JSONObject().put("ok", false).put("error", "not_signed_in")
                .put("hint", "sign in on the hub device; queued sales are safe")
                .put("attempted", 0).put("synced", 0).put("failed", 0)
        }
        if (csrf.isEmpty()) {
            lastError = ""
            store.setSetting("sync_last_error", lastError)
            return JSONObject().put("ok", false).put("error", "")
                .put("hint", "open any WizPOS screen on this device so the session can be read")
                .put("attempted", 0).put("synced", 0).put("failed", 0)
        }
        val pending = store.pendingOrders(limit)
        // If the local menu table is empty, pull it even when there is no queued work yet.
        if (store.menuCount() == 0) pullMenu(sessionCookie, csrf)
        val menu = menuIndex()
        var synced = 0
        var failed = 0
        var firstError = ""
        for (i in 0 until pending.length()) {
            val order = pending.optJSONObject(i) ?: continue
            val id = order.optLong("id")
            val clientRef = order.optString("client_ref")
            val createdAt = order.optLong("created_at")
            val payload = order.optJSONObject("payload") ?: JSONObject()
            val enriched = enrich(payload, menu)
            val result = post(enriched, clientRef, createdAt, sessionCookie, csrf)
            if (result.ok) {
                store.markSynced(id); synced++
            } else {
                // An unreachable API is no fault of the order: it stays pending, its attempts
                // uncounted, so an offline sale is never given up on.
                if (!result.unreachable) store.markFailed(id, result.error)
                failed++
                if (firstError.isEmpty()) firstError = result.error
                // A rejected session stops the batch; the rest stay queued
                // until this device signs in again.
                if (result.sessionRejected) break
            }
        }
        lastError = firstError
        store.setSetting("sync_last_error", firstError)
        store.setSetting("sync_last_run", lastRunAt.toString())
        if (synced > 0) store.setSetting("sync_last_success", lastRunAt.toString())
        return JSONObject().put("ok", failed == 0 && firstError.isEmpty())
            .put("attempted", synced + failed).put("synced", synced).put("failed", failed)
            .put("error", firstError).put("orders", store.counts())
    }

    // -- station routing: stamp any unstamped item from its local menu row. --

    /** product_id -> (station, proof) from the local menu table. */
    private fun menuIndex(): Map<String, ProductRoute> {
        val out = LinkedHashMap<String, ProductRoute>()
        val arr = runCatching { JSONArray(store.menuJson()) }.getOrNull() ?: return out
        for (i in 0 until arr.length()) {
            val product = arr.optJSONObject(i) ?: continue
            val id = product.optString("id").ifEmpty { product.optString("product_id") }
            if (id.isEmpty()) continue
            val station = product.optString("station").ifEmpty { product.optString("prep_station") }
            val proof = product.optString("station_proof")
            out[id] = ProductRoute(station, proof)
        }
        return out
    }

    /** Copy the payload with missing station/proof filled from the menu.
     *  Never overwrite a stamp the payload already has. */
    private fun enrich(payload: JSONObject, menu: Map<String, ProductRoute>): JSONObject {
        val items = payload.optJSONArray("items") ?: return payload
        val newItems = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val copy = JSONObject(item.toString())
            val route = menu[copy.optString("product_id")]
            if (route != null) {
                if (copy.optString("station").isEmpty() && route.station.isNotEmpty()) copy.put("station", route.station)
                if (copy.optString("station_proof").isEmpty() && route.proof.isNotEmpty()) copy.put("station_proof", route.proof)
            }
            newItems.put(copy)
        }
        return JSONObject(payload.toString()).apply { put("items", newItems) }
    }

    /** Fetch the menu and store it locally. Returns rows stored. */
    fun pullMenu(cookie: String, csrf: String): Int {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(apiBase.trimEnd('/') + "/products")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("X-WP-Nonce", csrf)
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest")
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            Log.i(TAG, "menu pull: HTTP $code ${body.take(120)}")
            if (code !in 200..299) {
                lastError = "menu_pull_failed ($code)"
                return 0
            }
            val parsed = runCatching { JSONArray(body) }.getOrNull()
                ?: runCatching { JSONObject(body).optJSONArray("products") }.getOrNull()
            if (parsed == null) { lastError = "menu_pull_unreadable"; return 0 }
            val n = store.putMenu(parsed)
            store.setSetting("menu_synced_at", System.currentTimeMillis().toString())
            n
        } catch (e: Exception) {
            Log.w(TAG, "menu pull failed", e)
            lastError = "menu_pull_unreachable: ${e.message}".take(160)
            0
        } finally { runCatching { conn?.disconnect() } }
    }

    private class Outcome(val ok: Boolean, val error: String = "", val sessionRejected: Boolean = false,
                          val unreachable: Boolean = false)

    private class ProductRoute(val station: String, val proof: String)

    private fun post(payload: JSONObject, clientRef: String, createdAt: Long, sessionCookie: String, csrf: String): Outcome {
        var conn: HttpURLConnection? = null
        return try {
            // client_ref + sold_at ride in the body.
            val outgoing = JSONObject(payload.toString())
            outgoing.put("client_ref", clientRef)
            outgoing.put("sold_at", isoUtc(createdAt))
            val url = URL(apiBase.trimEnd('/') + "/orders")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", sessionCookie)
                setRequestProperty("X-WP-Nonce", csrf)
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(outgoing.toString()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            Log.i(TAG, "sync: HTTP $code ${body.take(160)}")
            when {
                code in 200..299 -> {
                    // A 2xx is not automatically an order. Without one in the
                    // response the sale must stay queued for retry.
                    val json = runCatching { JSONObject(body) }.getOrNull()
                    val realOrder =
                        (json?.optLong("id", 0L) ?: 0L) > 0L ||
                        (json != null && json.optBoolean("duplicate"))
                    if (!realOrder) {
                        Log.w(TAG, "sync: 2xx with no order in it, treating as failure")
                        Outcome(false, "no_order_in_response ($code)")
                    } else {
                        Outcome(true)
                    }
                }
                // 401/403: the order stays queued; flag it so sync stops and
                // waits for the session.
                code == 401 || code == 403 -> {
                    Log.w(TAG, "sync rejected ($code): $body")
                    Outcome(false, "session_rejected ($code)", sessionRejected = true)
                }
                // 409: conflict, retried later.
                code == 409 -> {
                    Log.w(TAG, "sync conflict ($code): $body")
                    Outcome(false, "conflict ($code) ${body.take(120)}")
                }
                // Redirects are not followed; the status surfaces the target
                // and the order remains queued.
                code in 300..399 -> {
                    val loc = conn.getHeaderField("Location") ?: ""
                    Log.w(TAG, "sync: redirect ($code" + "" + loc)
                    Outcome(false, "redirected ($code) ${loc.take(80)}")
                }
                code in 500..599 -> Outcome(false, "server_error ($code)")
                else -> Outcome(false, "rejected ($code) $body".take(200))
            }
        } catch (e: Exception) {
            Log.w(TAG, "sync could not reach the cloud", e)
            Outcome(false, "unreachable: ${e.message}".take(200), unreachable = true)
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    private fun isoUtc(t: Long): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date(t))
    }
}
