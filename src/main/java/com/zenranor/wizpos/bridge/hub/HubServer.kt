/*
 * Runs a small HTTP/1.1 server directly on a ServerSocket: start binds the port and starts an
 * accept thread, which hands each accepted socket to its own daemon thread running serve. serve
 * parses the request line, the headers and an optional body, then handle routes on exact path and
 * method. Except for OPTIONS, health and pair, every route checks the token held in HubStore.
 * HubStore also holds the pairing code, the failure count, the menu, the orders and the settings.
 * The optional lambdas supply sync, menu pull and printing, and their routes answer 503 when the
 * lambda is absent. Replies go through respondRaw with Connection: close, so a connection carries
 * at most one response.
 */
package com.zenranor.wizpos.bridge.hub

import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The hub's small local HTTP/1.1 server, one thread per connection.
 *
 * API:
 *   GET  /hub/v1/health               liveness + identity (no token)
 *   POST /hub/v1/pair                 { code, device } -> token (no token)
 *   GET  /hub/v1/status               counts + last sync error     (token)
 *   PUT  /hub/v1/menu                 store the menu (JSON array)  (token)
 *   GET  /hub/v1/menu                 the stored menu              (token)
 *   POST /hub/v1/menu/pull            pull the menu now            (token)
 *   POST /hub/v1/orders               enqueue one order; idempotent by client_ref (token)
 *   GET  /hub/v1/orders               pending orders, ?limit=1..500 (token)
 *   GET  /hub/v1/printer              printer status               (token)
 *   POST /hub/v1/print                { data (base64), label } -> print (token)
 *   GET  /hub/v1/sales                local sales, ?hours=1..720   (token)
 *   *    /hub/v1/sync                 run a sync now               (token)
 *   GET  /                            small status page            (token)
 *
 * Auth: a device pairs with the code shown on the hub device (5 wrong tries
 * lock it) and stores the returned token; every later request sends it as
 * X-Hub-Token (or ?token=).
 */
class HubServer(
    private val store: HubStore,
    private val port: Int,
    private val deviceName: String,
    private val appVersion: String,
    private val hubId: String,
    /** Runs a sync and returns its result.
     *  Null yields a 503 "sync_unavailable" body. */
    private val syncRunner: (() -> JSONObject)? = null,
    /** Pulls the menu now and returns the item count stored
     *  (0 or less = failed). Null = 503. */
    private val menuPuller: (() -> Int)? = null,
    /** Printer status text. Null or empty = 503. */
    private val printerStatus: (() -> String)? = null,
    /** Writes raw print bytes; returns an error text, empty when printed. Null = 503. */
    private val printerWrite: ((ByteArray) -> String)? = null
) {
    /**
     * Holds the message of the last failed bind or accept, and a successful bind clears it. It is
     * volatile because the accept thread writes it and other threads read it.
     */
    @Volatile var lastError: String = ""
        private set

    /**
     * Set true only after a successful bind and set false by stop. acceptLoop checks it before
     * each accept.
     */
    private val running = AtomicBoolean(false)
    private var socket: ServerSocket? = null
    private var thread: Thread? = null

    val isRunning: Boolean get() = running.get()

    /** Binds the port; false (with lastError set) if binding fails. */
    fun start(): Boolean {
        // Calling start again while running keeps the existing socket and thread and still reports
        // success.
        if (running.get()) return true
        try {
            val server = ServerSocket()
            // reuseAddress is set before bind so that a restart can take the port again while
            // earlier connections are still closing.
            server.reuseAddress = true
            server.bind(InetSocketAddress("0.0.0.0", port))
            socket = server
        } catch (e: Exception) {
            lastError = "Could not listen on port $port: ${e.message}"
            Log.w(TAG, lastError, e)
            return false
        }
        lastError = ""
        // The flag is raised only after the socket is stored, so the accept thread started next
        // finds a non-null socket.
        running.set(true)
        thread = Thread({ acceptLoop() }, "wizpos-hub").apply {
            // As daemon threads, the accept and connection threads do not keep the process alive.
            isDaemon = true
            start()
        }
        Log.i(TAG, "Hub listening on 0.0.0.0:$port as $hubId")
        return true
    }

    fun stop() {
        running.set(false)
        // Closing the socket makes a blocked accept throw SocketException, which ends acceptLoop.
        // Connection threads that have already started finish their own request.
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
        thread?.interrupt()
        thread = null
    }

    private fun acceptLoop() {
        while (running.get()) {
            val client = try {
                // If stop has already cleared the socket, the null also ends the loop.
                socket?.accept() ?: break
            } catch (_: SocketException) {
                // A SocketException is the normal result of stop closing the socket, so the loop
                // ends without recording an error.
                break
            } catch (e: Exception) {
                // Any other accept failure is stored in lastError and also ends the loop.
                lastError = "accept failed: ${e.message}"
                Log.w(TAG, lastError, e)
                break
            }
            Thread({ serve(client) }, "wizpos-hub-conn").apply {
                isDaemon = true
                start()
            }
        }
    }

    /** One request per connection (no keep-alive). */
    private fun serve(client: Socket) {
        try {
            // A 15-second read timeout limits how long a silent client can hold its thread. The
            // resulting exception is caught below and the socket is closed.
            client.soTimeout = 15_000
            val input = BufferedInputStream(client.getInputStream())
            val output = client.getOutputStream()

            val requestLine = readLine(input).orEmpty()
            // An empty request line, or a null one from a closed stream or a line over 16 KiB,
            // closes the connection without a response.
            if (requestLine.isEmpty()) return
            // For example, "POST /hub/v1/orders?x=1 HTTP/1.1" gives method POST and target
            // /hub/v1/orders?x=1. The HTTP version is ignored.
            val parts = requestLine.split(" ")
            val method = parts.getOrNull(0)?.uppercase() ?: ""
            val target = parts.getOrNull(1) ?: ""

            val headers = readHeaders(input)
            var body = ByteArray(0)
            // Only these three methods read a body, and the handlers parse it later.
            if (method == "PUT" || method == "POST" || method == "PATCH") {
                // A missing or non-numeric Content-Length counts as 0, so the body stays empty.
                val length = headers["content-length"]?.trim()?.toIntOrNull() ?: 0
                // The 4 MiB limit is checked before any body byte is read, so an oversized upload
                // is refused without being buffered.
                if (length > MAX_BODY_BYTES) {
                    respond(output, 413, JSONObject().put("error", "body_too_large"))
                    return
                }
                body = readExactly(input, length)
            }

            val (path, query) = splitTarget(target)
            // handle writes the response itself and returns the status only for this log line.
            val status = handle(method, path, query, headers, body, output)
            Log.i(TAG, "$method $path -> $status")
        } catch (e: Exception) {
            Log.w(TAG, "connection error", e)
        } finally {
            try { client.close() } catch (_: Throwable) {}
        }
    }

    private fun handle(
        method: String,
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
        body: ByteArray,
        output: OutputStream
    ): Int {
        // OPTIONS answers any path with 204 and skips the token check, so browser preflight
        // requests succeed. The Allow headers come from respondRaw.
        if (method == "OPTIONS") {
            respond(output, 204, null)
            return 204
        }

        // Unauthenticated.
        if (path == "/hub/v1/health" && method == "GET") {
            respond(output, 200, JSONObject().apply {
                put("ok", true)
                put("hub_id", hubId)
                put("api", 1)
                put("device", deviceName)
                put("app", appVersion)
            })
            return 200
        }
        if (path == "/hub/v1/pair" && method == "POST") {
            return pair(body, output)
        }

        // Everything below needs the device token.
        val token = headers["x-hub-token"] ?: query["token"] ?: ""
        // The header takes priority over the query parameter. constantTimeEquals rejects empty
        // strings, so a request without a token, or an empty stored token, always gets 401.
        if (!constantTimeEquals(token, store.token())) {
            respond(output, 401, JSONObject().put("error", "bad_token"))
            return 401
        }

        // Each route matches an exact path and method. A known path called with another method
        // falls through to 404, except sync, which accepts any method.
        return when {
            path == "/hub/v1/status" && method == "GET" -> {
                respond(output, 200, statusPayload()); 200
            }
            path == "/hub/v1/menu" && method == "GET" -> {
                respondRaw(output, 200, store.menuJson()); 200
            }
            path == "/hub/v1/menu" && method == "PUT" -> putMenu(body, output)
            path == "/hub/v1/menu/pull" && method == "POST" -> {
                // An exception thrown by the puller counts as 0, which is a failed pull. count is
                // null only when no puller was supplied.
                val count = menuPuller?.let { runCatching { it() }.getOrDefault(0) }
                if (count == null) {
                    respond(output, 503, JSONObject().put("error", "menu_pull_unavailable"))
                    503
                } else {
                    // For example, a pull returning 42 answers 200 with stored 42. A pull
                    // returning 0 or throwing answers 502 with the error and the hint.
                    val okCode = if (count > 0) 200 else 502
                    respond(output, okCode, JSONObject().apply {
                        put("stored", count)
                        put("menu_items", store.menuCount())
                        if (count <= 0) {
                            put("error", "menu_pull_failed")
                            put("hint", "sign in on the hub device, then try again")
                        }
                    })
                    okCode
                }
            }
            path == "/hub/v1/orders" && method == "POST" -> postOrder(body, output)
            path == "/hub/v1/orders" && method == "GET" -> {
                // For example, limit=900 is clamped to 500 and limit=0 to 1. A missing or
                // non-numeric limit uses 50.
                val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 50
                respond(output, 200, store.pendingOrders(limit)); 200
            }
            path == "/hub/v1/printer" && method == "GET" -> {
                // Unlike the other callbacks, printerStatus is called without runCatching. An
                // exception from it reaches the catch in serve, which closes the connection
                // without a reply.
                val status = printerStatus?.invoke().orEmpty()
                if (status.isEmpty()) {
                    respond(output, 503, JSONObject()
                        .put("error", "printer_unavailable")
                        .put("hint", "this build of the hub was started without a printer pipeline"))
                    503
                } else {
                    // The status text is sent as it is, and respondRaw labels it JSON only if it
                    // starts with { or [.
                    respondRaw(output, 200, status); 200
                }
            }
            path == "/hub/v1/print" && method == "POST" -> {
                val write = printerWrite
                if (write == null) {
                    respond(output, 503, JSONObject().put("error", "printer_unavailable")); 503
                } else {
                    // The body must be a JSON object with a base64 data field. The label field is
                    // optional.
                    val payload = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
                    if (payload == null) {
                        respond(output, 400, JSONObject().put("error", "body_must_be_json_object")); 400
                    } else {
                        val data = payload.optString("data").trim()
                        if (data.isEmpty()) {
                            respond(output, 400, JSONObject().put("error", "data_required")); 400
                        } else {
                            val bytes = runCatching {
                                // Invalid base64 makes decode throw IllegalArgumentException,
                                // which becomes null here and leads to the data_not_base64 reply.
                                Base64.decode(data, Base64.DEFAULT)
                            }.getOrNull()
                            when {
                                bytes == null || bytes.isEmpty() -> {
                                    respond(output, 400, JSONObject().put("error", "data_not_base64"))
                                    400
                                }
                                // The 64 KiB print limit applies to the decoded bytes, on top of
                                // the 4 MiB limit on the request body.
                                bytes.size > MAX_PRINT_BYTES -> {
                                    respond(output, 413, JSONObject()
                                        .put("error", "print_too_large")
                                        .put("bytes", bytes.size)
                                        .put("limit", MAX_PRINT_BYTES))
                                    413
                                }
                                else -> {
                                    // printerWrite reports success with an empty string. An
                                    // exception becomes a print_threw message cut to 160
                                    // characters, so both failure paths give a non-empty reason.
                                    val error = runCatching { write(bytes) }
                                        .getOrElse { "print_threw: ${it.message}".take(160) }
                                    val label = payload.optString("label").take(60)
                                    // A failure answers 409 and records last_print_error. A
                                    // success records the time and the label and clears the error,
                                    // so these settings describe the latest attempt that reached
                                    // the printer.
                                    if (error.isNotEmpty()) {
                                        store.setSetting("last_print_error", error)
                                        respond(output, 409, JSONObject()
                                            .put("printed", false)
                                            .put("bytes", bytes.size)
                                            .put("reason", error)); 409
                                    } else {
                                        store.setSetting("last_print_at", System.currentTimeMillis().toString())
                                        store.setSetting("last_print_label", label)
                                        store.setSetting("last_print_error", "")
                                        respond(output, 200, JSONObject()
                                            .put("printed", true)
                                            .put("bytes", bytes.size)
                                            .put("label", label)); 200
                                    }
                                }
                            }
                        }
                    }
                }
            }
            path == "/hub/v1/sales" && method == "GET" -> {
                // For example, hours=48 sets since to now minus 172,800,000 ms. The value is
                // clamped to 1..720 (30 days) and defaults to 24.
                val hours = query["hours"]?.toIntOrNull()?.coerceIn(1, 24 * 30) ?: 24
                // The L suffix makes the product a Long. At 720 hours it is 2,592,000,000, which
                // is beyond the Int range.
                val since = System.currentTimeMillis() - hours * 3_600_000L
                respond(output, 200, store.localSalesSince(since)); 200
            }
            // No method is checked here, so both GET and POST start a sync.
            path == "/hub/v1/sync" -> {
                if (syncRunner == null) {
                    respond(output, 503, JSONObject()
                        .put("error", "sync_unavailable")
                        .put("hint", "the hub was started without a sync engine")); 503
                } else {
                    val result = runCatching { syncRunner() }.getOrElse {
                        JSONObject().put("ok", false).put("error", "sync_threw: ${it.message}".take(200))
                    }
                    // The reply is 207 when the result is not ok or reports any failed items. An
                    // exception from the runner becomes an ok=false result, so it also gives 207.
                    val ok = result.optBoolean("ok") && result.optInt("failed") == 0
                    val statusCode = if (ok) 200 else 207
                    respond(output, statusCode, result); statusCode
                }
            }
            path == "/" && method == "GET" -> {
                respondRaw(output, 200, landingPage()); 200
            }
            else -> {
                // Unknown paths get a 404 that echoes the requested path.
                respond(output, 404, JSONObject().put("error", "not_found").put("path", path)); 404
            }
        }
    }

    /**
     * Repeats the identity fields from health and adds the port, the item and order counts, and
     * the stored sync_last_error.
     */
    private fun statusPayload(): JSONObject = JSONObject().apply {
        put("hub_id", hubId)
        put("api", 1)
        put("device", deviceName)
        put("app", appVersion)
        put("port", port)
        put("menu_items", store.menuCount())
        put("orders", store.counts())
        put("last_error", store.getSetting("sync_last_error"))
    }

    // One pairing at a time, so parallel guesses can't each read the same failure count.
    @Synchronized
    private fun pair(body: ByteArray, output: OutputStream): Int {
        // The body is JSON with code and device fields. A blank device name is stored as "unknown
        // device".
        val request = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
        if (request == null) {
            respond(output, 400, JSONObject().put("error", "body_must_be_json_object"))
            return 400
        }
        val code = request.optString("code").trim()
        val device = request.optString("device").trim().ifEmpty { "unknown device" }

        val expected = store.getSetting("pair_code")
        val expires = store.getSetting("pair_code_expires").toLongOrNull() ?: 0L
        val failures = store.getSetting("pair_fails").toIntOrNull() ?: 0

        // An empty stored code means pairing is closed, as it is after a success or a lockout. An
        // unparsable expiry reads as 0 and so counts as expired.
        if (expected.isEmpty() || expires <= System.currentTimeMillis()) {
            respond(output, 410, JSONObject()
                .put("error", "pairing_closed")
                .put("hint", "open Local hub on the hub device and read the current code"))
            return 410
        }
        // pair_fails is reset here only on success. Once it reaches 5, every later attempt is
        // refused and the code is cleared again, until something else resets the count.
        if (failures >= MAX_PAIR_FAILURES) {
            store.setSetting("pair_code", "") // locked: force a fresh code
            respond(output, 410, JSONObject()
                .put("error", "pairing_locked")
                .put("hint", "too many wrong codes; show a new code on the hub device"))
            return 410
        }
        // Example with the limit of 5: wrong tries 1 to 4 answer 401 with attempts_left 4, 3, 2
        // and 1. The fifth try stores 5, clears the code and answers 410 with attempts_left 0.
        if (!constantTimeEquals(code, expected)) {
            val next = failures + 1
            store.setSetting("pair_fails", next.toString())
            if (next >= MAX_PAIR_FAILURES) {
                store.setSetting("pair_code", "")
                respond(output, 410, JSONObject()
                    .put("error", "pairing_locked")
                    .put("attempts_left", 0)
                    .put("hint", "too many wrong codes; show a new code on the hub device"))
                return 410
            }
            respond(output, 401, JSONObject()
                .put("error", "bad_code")
                .put("attempts_left", MAX_PAIR_FAILURES - next))
            return 401
        }
        // Success: one-shot — the code is dead from here on.
        store.setSetting("pair_code", "")
        store.setSetting("pair_fails", "0")
        store.setSetting("last_paired_at", System.currentTimeMillis().toString())
        store.setSetting("last_paired_device", device)
        // The reply carries store.token(), which handle later compares against the X-Hub-Token of
        // every protected request.
        respond(output, 200, JSONObject()
            .put("ok", true)
            .put("token", store.token())
            .put("hub_id", hubId)
            .put("device", device)
            .put("hub_device", deviceName)
            .put("api", 1)
            .put("menu_items", store.menuCount()))
        return 200
    }

    private fun putMenu(body: ByteArray, output: OutputStream): Int {
        // Only a top-level JSON array is accepted, and the count returned by store.putMenu is
        // echoed as stored.
        val items = runCatching { JSONArray(body.toString(Charsets.UTF_8)) }.getOrNull()
        if (items == null) {
            respond(output, 400, JSONObject().put("error", "menu_must_be_a_json_array"))
            return 400
        }
        val stored = store.putMenu(items)
        // menu_synced_at is written after every array that parses, including an empty one.
        store.setSetting("menu_synced_at", System.currentTimeMillis().toString())
        respond(output, 200, JSONObject().put("stored", stored))
        return 200
    }

    /** Idempotent by client_ref: a retry of a lost POST re-returns the
     *  existing row (`duplicate: true`) instead of queueing twice. */
    private fun postOrder(body: ByteArray, output: OutputStream): Int {
        // An unparsable body returns 400 from inside the catch, so order is bound only when
        // parsing succeeds.
        val order = try {
            JSONObject(body.toString(Charsets.UTF_8))
        } catch (_: JSONException) {
            respond(output, 400, JSONObject().put("error", "body_must_be_json_object"))
            return 400
        }
        val clientRef = order.optString("client_ref").trim()
        if (clientRef.isEmpty()) {
            respond(output, 400, JSONObject().put("error", "client_ref_required"))
            return 400
        }
        // The full JSON text is stored with its total, which is 0.0 when missing or non-numeric. A
        // negative id is taken to mean that client_ref is already queued.
        val id = store.enqueueOrder(clientRef, order.toString(), order.optDouble("total", 0.0))
        if (id < 0) {
            // The duplicate reply always states pending as fixed text and does not read the stored
            // row's state.
            val existing = store.findOrderId(clientRef)
            respond(output, 200, JSONObject()
                .put("id", existing)
                .put("state", "pending")
                .put("duplicate", true))
            return 200
        }
        respond(output, 201, JSONObject()
            .put("id", id)
            .put("state", "pending")
            .put("duplicate", false))
        return 201
    }

    // ---- raw HTTP plumbing -------------------------------------------------

    private fun readHeaders(input: InputStream): Map<String, String> {
        // Keys are lowercased so that lookups such as content-length ignore the sender's case. A
        // repeated header keeps only its last value.
        val headers = LinkedHashMap<String, String>()
        var total = 0
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            // total adds up the line lengths without their line endings. Once it passes 16 KiB,
            // the remaining header lines are not read.
            total += line.length
            if (total > MAX_HEADER_BYTES) break // oversized headers: give up
            val colon = line.indexOf(':')
            // colon > 0 skips lines that have no name before the colon.
            if (colon > 0) {
                headers[line.substring(0, colon).trim().lowercase()] =
                    line.substring(colon + 1).trim()
            }
        }
        return headers
    }

    private fun readLine(input: InputStream): String? {
        val buffer = StringBuilder()
        while (true) {
            val next = input.read()
            // At the end of the stream a partial line is still returned, and null is returned only
            // when nothing was read.
            if (next == -1) return if (buffer.isEmpty()) null else buffer.toString()
            if (next == '\n'.code) return buffer.toString()
            // Each byte becomes one char, so non-ASCII header bytes are not decoded as UTF-8.
            // Dropping carriage returns lets both CRLF and a bare LF end a line.
            if (next != '\r'.code) buffer.append(next.toChar())
            // A line over 16 KiB returns null, which serve treats as no request and readHeaders
            // treats as the end of the headers.
            if (buffer.length > MAX_HEADER_BYTES) return null
        }
    }

    private fun readExactly(input: InputStream, length: Int): ByteArray {
        val buffer = ByteArray(length)
        var offset = 0
        while (offset < length) {
            // read may return fewer bytes than asked for, so the loop repeats until length bytes
            // arrive or the stream ends.
            val read = input.read(buffer, offset, length - offset)
            if (read <= 0) break
            offset += read
        }
        // For example, Content-Length 100 followed by 60 bytes and a close gives a 60-byte array,
        // and the handlers parse only what arrived.
        return if (offset == length) buffer else buffer.copyOf(offset)
    }

    private fun splitTarget(target: String): Pair<String, Map<String, String>> {
        val question = target.indexOf('?')
        // For example, "/x?limit=20&token=abc" gives path /x and the query {limit=20, token=abc}.
        // A key without = maps to an empty string, and a repeated key keeps its last value.
        if (question < 0) return target to emptyMap()
        val query = LinkedHashMap<String, String>()
        target.substring(question + 1).split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            query[urlDecode(key)] = urlDecode(value)
        }
        return target.substring(0, question) to query
    }

    /**
     * URLDecoder turns + into a space and %XX into bytes. A malformed escape makes it throw, and
     * the raw text is kept instead.
     */
    private fun urlDecode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    private fun constantTimeEquals(a: String, b: String): Boolean {
        // Empty strings never match, so an unset token or pairing code cannot be matched by
        // sending nothing.
        if (a.isEmpty() || b.isEmpty()) return false
        val x = a.toByteArray()
        val y = b.toByteArray()
        if (x.size != y.size) return false
        var diff = 0
        // The loop ORs each byte XOR into diff and does not stop at the first difference. A single
        // mismatch is enough to make diff non-zero.
        for (i in x.indices) diff = diff or (x[i].toInt() xor y[i].toInt())
        return diff == 0
    }

    private fun respond(output: OutputStream, status: Int, payload: Any?) {
        // A null payload gives an empty body, as used by the 204 OPTIONS reply.
        val text = payload?.toString() ?: ""
        respondRaw(output, status, text)
    }

    private fun respondRaw(output: OutputStream, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Codes not listed here, such as 207, 409, 410, 502 and 503, are sent with the reason
        // phrase OK beside their numeric code.
        val reason = when (status) {
            200 -> "OK"; 201 -> "Created"; 204 -> "No Content"
            400 -> "Bad Request"; 401 -> "Unauthorized"; 404 -> "Not Found"
            413 -> "Payload Too Large"
            500 -> "Internal Server Error"; 501 -> "Not Implemented"
            else -> "OK"
        }
        // JSON payloads are detectable as something starting with '{' or '['.
        val contentType = if (text.startsWith("{") || text.startsWith("[")) {
            "application/json; charset=utf-8"
        } else {
            "text/html; charset=utf-8"
        }
        // The head declares the exact UTF-8 byte count and Connection: close, matching the one
        // request per connection in serve. The CORS headers let browser pages from other origins
        // call the API.
        val head = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            append("Content-Type: ").append(contentType).append("\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            append("Connection: close\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Headers: Content-Type, X-Hub-Token\r\n")
            append("Access-Control-Allow-Methods: GET, POST, PUT, OPTIONS\r\n")
            append("Cache-Control: no-store\r\n")
            append("\r\n")
        }
        output.write(head.toByteArray(Charsets.UTF_8))
        // A 204 never sends a body, even when text is given.
        if (status != 204) output.write(bytes)
        output.flush()
    }

    /**
     * The page is built on each request, so the menu count it shows is the current one.
     */
    private fun landingPage(): String = """
        <!doctype html>
        <html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <title>WizPOS Hub</title>
        <style>
          body{font-family:system-ui,sans-serif;margin:0;padding:24px;background:#0f172a;color:#e2e8f0}
          h1{font-size:1.2rem;margin:0 0 4px}
          p{color:#94a3b8;margin:0 0 18px}
          code{background:#1e293b;padding:9px 12px;border-radius:8px;display:block;margin:6px 0;word-break:break-all}
          .k{color:#7dd3fc}
        </style></head>
        <body>
          <h1>WizPOS Hub</h1>
          <p>This device is the shop's local server.</p>
          <p class="k">Hub id</p><code>${hubId}</code>
          <p class="k">Device</p><code>${deviceName}</code>
          <p class="k">API</p><code>/hub/v1/health &nbsp; /hub/v1/menu &nbsp; /hub/v1/orders</code>
          <p class="k">Menu items cached</p><code>${store.menuCount()}</code>
        </body></html>
    """.trimIndent()

    companion object {
        private const val TAG = "WizPosHub"
        // The limits are 4 MiB for a request body, 16 KiB for the header block and for any single
        // line, 64 KiB for decoded print data, and five wrong pairing codes before pairing locks.
        private const val MAX_BODY_BYTES = 4 * 1024 * 1024
        private const val MAX_HEADER_BYTES = 16 * 1024
        private const val MAX_PAIR_FAILURES = 5
        private const val MAX_PRINT_BYTES = 64 * 1024
    }
}
