/*
 * Stand-in for the shop's web API, a server that can't be had here. It serves, under the REST
 * base the app derives from its start URL (/wp-json/wizresto/v1):
 *   GET  /products  the products from the JSON file it is given
 *   POST /orders    takes an order: 401 without the session cookie and nonce (X-WP-Nonce) it was
 *                   started with, 400 without client_ref, 200 {id, duplicate: true} for a
 *                   client_ref it already took, else 201 {id}. It keeps and prints each order.
 * Runs on its own (main: port, products file, cookie, nonce) or in-process for tests.
 */
package com.zenranor.wizpos.bridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

class ShopApiStub(
    private val listenPort: Int,
    private val productsFile: File,
    private val cookie: String,
    private val nonce: String,
) {
    /** The orders taken, each with the id it was given. */
    val orders = mutableListOf<JSONObject>()
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port

    fun start(): ShopApiStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", listenPort), 0)
        server.createContext("$BASE/products") { reply(it, 200, productsFile.readText()) }
        server.createContext("$BASE/orders") { reply(it, takeOrder(it)) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun takeOrder(exchange: HttpExchange): Pair<Int, JSONObject> {
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
        if (cookie !in cookies || exchange.requestHeaders.getFirst("X-WP-Nonce") != nonce) {
            return 401 to JSONObject().put("code", "rest_not_logged_in")
        }
        val order = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrNull()
        val ref = order?.optString("client_ref").orEmpty()
        if (order == null || ref.isEmpty()) return 400 to JSONObject().put("code", "client_ref_required")
        synchronized(orders) {
            orders.firstOrNull { it.getString("client_ref") == ref }?.let {
                return 200 to JSONObject().put("id", it.getLong("id")).put("duplicate", true)
            }
            order.put("id", orders.size + 1L)
            orders += order
        }
        println("Shop API took order: $order")
        return 201 to JSONObject().put("id", order.getLong("id"))
    }

    private fun reply(exchange: HttpExchange, answer: Pair<Int, JSONObject>) =
        reply(exchange, answer.first, answer.second.toString())

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val BASE = "/wp-json/wizresto/v1"
    }
}

fun main(args: Array<String>) {
    val shop = ShopApiStub(args[0].toInt(), File(args[1]), args[2], args[3]).start()
    println("Shop API stand-in on http://127.0.0.1:${shop.port}${ShopApiStub.BASE}/")
}
