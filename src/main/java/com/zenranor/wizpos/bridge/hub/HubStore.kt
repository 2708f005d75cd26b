/*
 * Stores the hub's data in one SQLite database: key/value settings (including a bearer token
 * minted on first use), a product menu cache that is replaced whole, and a queue of orders that
 * move between pending, synced and failed. A sync worker is expected to read pendingOrders, then
 * report each row back through markSynced or markFailed, while counts and localSalesSince
 * summarise the queue. Every public method locks on the helper instance, so reads and writes from
 * different threads are serialised.
 */
package com.zenranor.wizpos.bridge.hub

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Local persistence for the hub: settings (the bearer token), a menu cache,
 * and the order-sync queue.
 */
class HubStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DB_NAME, null, DB_VERSION
) {

    /**
     * The state strings must match the 'pending' default in the orders table, since queries filter
     * on these exact values.
     */
    companion object {
        const val DB_NAME = "wizpos-hub.db"
        const val DB_VERSION = 1
        const val STATE_PENDING = "pending"
        const val STATE_SYNCED = "synced"
        const val STATE_FAILED = "failed"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE settings (
                   key TEXT PRIMARY KEY,
                   value TEXT NOT NULL
               )"""
        )
        db.execSQL(
            """CREATE TABLE menu (
                   product_id TEXT PRIMARY KEY,
                   payload TEXT NOT NULL,
                   updated_at INTEGER NOT NULL
               )"""
        )
        // client_ref is UNIQUE, which is what lets enqueueOrder reject a repeated order instead of
        // storing it twice.
        db.execSQL(
            """CREATE TABLE orders (
                   id INTEGER PRIMARY KEY AUTOINCREMENT,
                   client_ref TEXT NOT NULL UNIQUE,
                   payload TEXT NOT NULL,
                   total REAL NOT NULL DEFAULT 0,
                   state TEXT NOT NULL DEFAULT 'pending',
                   attempts INTEGER NOT NULL DEFAULT 0,
                   last_error TEXT,
                   created_at INTEGER NOT NULL,
                   synced_at INTEGER
               )"""
        )
        // Serves pendingOrders, which filters on state and sorts by id, without scanning the whole
        // table.
        db.execSQL("CREATE INDEX idx_orders_state ON orders(state, id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // ── Settings (bearer token) ──

    /** Return the bearer token, minting (and persisting) one on first call. */
    fun token(): String = synchronized(this) {
        // getSetting returns "" for a missing key, so ifEmpty mints only when no token is stored;
        // holding the lock across the read and the write stops two threads from minting different
        // tokens, and the nested synchronized calls re-enter the same monitor.
        getSetting("hub_token").ifEmpty {
            // A UUID string is 36 characters, and dropping its 4 hyphens leaves 32 hex characters.
            val fresh = UUID.randomUUID().toString().replace("-", "")
            setSetting("hub_token", fresh)
            fresh
        }
    }

    /**
     * A key that is absent and a key stored with an empty value both come back as "".
     */
    fun getSetting(key: String): String {
        synchronized(this) {
            readableDatabase.rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key))
                .use { cursor -> return if (cursor.moveToFirst()) cursor.getString(0) else "" }
        }
    }

    fun setSetting(key: String, value: String) {
        synchronized(this) {
            val cv = ContentValues().apply { put("key", key); put("value", value) }
            // REPLACE on the key primary key makes this an upsert, so writing a key again
            // overwrites its value.
            writableDatabase.insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // ── Menu cache ──

    /** Replace the whole menu cache with [products]. Returns how many rows were written. */
    fun putMenu(products: JSONArray): Int = synchronized(this) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        // The delete and the inserts commit together; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old cache survives.
        db.beginTransaction()
        try {
            db.delete("menu", null, null)
            var n = 0
            for (i in 0 until products.length()) {
                // Entries that are not JSON objects are skipped without counting.
                val item = products.optJSONObject(i) ?: continue
                // Falls back to product_id when id is missing or empty; an item with neither is
                // skipped.
                val id = item.optString("id").ifEmpty {
                    item.optString("product_id")
                }
                if (id.isEmpty()) continue
                val cv = ContentValues().apply {
                    put("product_id", id)
                    put("payload", item.toString())
                    put("updated_at", now)
                }
                db.insertWithOnConflict("menu", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                // n counts each insert, so duplicate ids overwrite one row yet add to n:
                // [{"id":"a"},{"product_id":"a"}] leaves 1 row and returns 2.
                n++
            }
            db.setTransactionSuccessful()
            // The return still runs the finally block, so endTransaction commits after the success
            // flag is set.
            return n
        } finally {
            db.endTransaction()
        }
    }

    /** The cached menu as a JSON array (each entry is the original product JSON). */
    fun menuJson(): String = synchronized(this) {
        val arr = JSONArray()
        readableDatabase.rawQuery("SELECT payload FROM menu ORDER BY product_id", null).use { c ->
            while (c.moveToNext()) {
                // A payload that fails to parse is dropped from the result rather than failing the
                // whole read.
                runCatching { arr.put(JSONObject(c.getString(0))) }
            }
        }
        return arr.toString()
    }

    fun menuCount(): Int = synchronized(this) {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM menu", null).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    // ── Order queue ──

    /** Enqueue an order. Returns the new row id, or -1 if [clientRef] already exists. */
    fun enqueueOrder(clientRef: String, payload: String, total: Double): Long = synchronized(this) {
        val cv = ContentValues().apply {
            put("client_ref", clientRef)
            put("payload", payload)
            put("total", total)
            put("state", STATE_PENDING)
            put("attempts", 0)
            put("created_at", System.currentTimeMillis())
        }
        // Inserts with IGNORE, so a repeated client_ref writes nothing; callers can then look up
        // the existing row with findOrderId.
        return writableDatabase.insertWithOnConflict("orders", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** The row id of an existing order by [clientRef], or -1. */
    fun findOrderId(clientRef: String): Long = synchronized(this) {
        readableDatabase.rawQuery("SELECT id FROM orders WHERE client_ref = ?", arrayOf(clientRef))
            .use { c -> return if (c.moveToFirst()) c.getLong(0) else -1L }
    }

    /**
     * Returns up to limit pending orders, oldest id first; each payload must be JSON object text,
     * because it is parsed back into an object here and a bad one throws.
     */
    fun pendingOrders(limit: Int = 50): JSONArray {
        val out = JSONArray()
        synchronized(this) {
            readableDatabase.rawQuery(
                """SELECT id, client_ref, payload, total, attempts, last_error, created_at
                   FROM orders WHERE state = ?
                   ORDER BY id LIMIT ?""",
                arrayOf(STATE_PENDING, limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.put(
                        JSONObject().apply {
                            put("id", c.getLong(0))
                            put("client_ref", c.getString(1))
                            put("payload", JSONObject(c.getString(2)))
                            put("total", c.getDouble(3))
                            put("attempts", c.getInt(4))
                            // A null last_error is reported as "" so the field is always a string.
                            put("last_error", c.getString(5) ?: "")
                            put("created_at", c.getLong(6))
                        }
                    )
                }
            }
        }
        return out
    }

    fun markSynced(id: Long) {
        synchronized(this) {
            // Clears last_error, so a synced row shows no leftover failure text.
            writableDatabase.execSQL(
                "UPDATE orders SET state = ?, synced_at = ?, last_error = NULL WHERE id = ?",
                arrayOf(STATE_SYNCED, System.currentTimeMillis(), id)
            )
        }
    }

    /**
     * One-time recovery: demotes every row marked "synced" back to pending
     * with a reset attempt count, so the worker resends them.
     *
     * Runs exactly once, gated by a settings flag set only after the rows are
     * demoted. Returns the number of rows demoted (0 if already done).
     */
    fun requeueUnverifiedSynced(): Int = synchronized(this) {
        if (getSetting("sync_requeue_v2").isNotEmpty()) return 0
        // Moves every synced row back to pending; executeUpdateDelete returns how many rows
        // changed, which is the value returned.
        val n = writableDatabase.compileStatement(
            """UPDATE orders SET state = ?, synced_at = NULL, attempts = 0,
                   last_error = 're-checked after a sync bug'
               WHERE state = ?"""
        ).use {
            it.bindString(1, STATE_PENDING)
            it.bindString(2, STATE_SYNCED)
            it.executeUpdateDelete()
        }
        // The flag is written only after the update, so if the update throws, the next call tries
        // again.
        setSetting("sync_requeue_v2", System.currentTimeMillis().toString())
        n
    }

    /**
     * Counts a failed attempt and keeps the row pending until it reaches 20 attempts.
     */
    fun markFailed(id: Long, error: String) {
        synchronized(this) {
            // SQLite evaluates every SET expression against the old row, so the CASE sees the same
            // attempts + 1 as the new count: 19 becomes 20 and the row turns failed, while 5
            // becomes 6 and stays pending. The error text is cut to 400 characters.
            writableDatabase.execSQL(
                """UPDATE orders SET attempts = attempts + 1, last_error = ?,
                       state = CASE WHEN attempts + 1 >= 20 THEN ? ELSE ? END
                   WHERE id = ?""",
                arrayOf(error.take(400), STATE_FAILED, STATE_PENDING, id)
            )
        }
    }

    fun counts(): JSONObject {
        // Seeding all three states with 0 means a state with no rows still appears in the result;
        // any other state value found in the table is added as its own key.
        val out = JSONObject().put(STATE_PENDING, 0).put(STATE_SYNCED, 0).put(STATE_FAILED, 0)
        synchronized(this) {
            readableDatabase.rawQuery("SELECT state, COUNT(*) FROM orders GROUP BY state", null)
                .use { c ->
                    while (c.moveToNext()) out.put(c.getString(0), c.getInt(1))
                }
        }
        return out
    }

    /** Count and total value of orders created since [sinceMillis]. */
    fun localSalesSince(sinceMillis: Long): JSONObject {
        synchronized(this) {
            // Counts orders in every state, with created_at at or after sinceMillis; COALESCE
            // turns the NULL sum of an empty range into 0.
            readableDatabase.rawQuery(
                "SELECT COUNT(*), COALESCE(SUM(total), 0) FROM orders WHERE created_at >= ?",
                arrayOf(sinceMillis.toString())
            ).use { c ->
                return JSONObject().apply {
                    // An aggregate without GROUP BY yields one row, so the else branch only guards
                    // against a cursor with no rows.
                    if (c.moveToFirst()) {
                        put("orders", c.getInt(0))
                        put("value", c.getDouble(1))
                    } else {
                        put("orders", 0)
                        put("value", 0.0)
                    }
                }
            }
        }
    }
}
