package com.zenranor.wizpos.bridge.hub

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The tablet-side hub. Owns the local store, the LAN server, Android service
 * discovery, and background sync against the vendor API.
 */
object Hub {
    /** The mDNS service type peers browse for. */
    const val SERVICE_TYPE = "_wizpos-hub._tcp"

    /** Fixed port the LAN server listens on. */
    const val DEFAULT_PORT = 8787

    private const val TAG = "WizPosHub"

    private var server: HubServer? = null
    internal var store: HubStore? = null
    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var startedAt = 0L
    private var sync: HubSync? = null
    private var syncThread: Thread? = null

    /** Default base URL of the vendor API, used until configureSession supplies one. */
    private const val DEFAULT_API_BASE = "https://pos.vendor.example/wp-json/wizresto/v1/"
    private const val MENU_REFRESH_EVERY = 5  // background ticks -> ~5 min at a 60s tick

    /** Supplies the current session as (token, device id); an empty token means no session yet. */
    @Volatile
    internal var sessionProvider: (() -> Pair<String, String>)? = null

    /**
     * Sends raw print bytes to the app's printer and returns a status string.
     * Until it is set, printing reports "no_printer_pipeline".
     */
    @Volatile
    internal var printerWriteProvider: ((ByteArray) -> String)? = null

    /** Supplies the printer status as a JSON string. */
    @Volatile
    internal var printerStatusProvider: (() -> String)? = null

    /** Wires the printer status and write callbacks. */
    fun configurePrinter(status: () -> String, write: (ByteArray) -> String) {
        printerStatusProvider = status
        printerWriteProvider = write
    }

    fun printerStatusJson(): String {
        // An empty string means no status callback has been configured.
        return printerStatusProvider?.invoke() ?: ""
    }

    fun printBytes(bytes: ByteArray): String {
        return printerWriteProvider?.invoke(bytes) ?: "no_printer_pipeline"
    }

    /** Sets the vendor API base and the session source used by background sync. */
    fun configureSession(apiBase: String, provider: () -> Pair<String, String>) {
        Hub.apiBase = apiBase
        sessionProvider = provider
    }

    @Volatile
    private var apiBase: String = ""

    val port: Int get() = DEFAULT_PORT

    val isRunning: Boolean get() = server?.isRunning == true

    @Synchronized
    fun start(context: Context): Boolean {
        // Calling start() on a running hub returns true without rebuilding anything.
        if (isRunning) return true

        val appCtx = context.applicationContext
        // The store is created lazily once and shared. The status and pairing functions below
        // create it the same way, so they work before start().
        val st = store ?: HubStore(appCtx).also { store = it }

        // Sales an earlier build marked synced without a confirmed reply go back
        // into the queue.
        val revived = runCatching { st.requeueUnverifiedSynced() }.getOrDefault(0)
        if (revived > 0) {
            Log.i(TAG, "re-queued $revived sale(s) that an earlier build wrongly called synced")
        }

        // Stable identity for this tablet, generated once and stored.
        val hubId = st.getSetting("hub_id").ifEmpty {
            val fresh = "hub-" + UUID.randomUUID().toString().take(8)
            st.setSetting("hub_id", fresh)
            fresh
        }

        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val resolvedBase = apiBase.ifEmpty { DEFAULT_API_BASE }
        // The session lambda is read on every sync, so a later configureSession provider is picked
        // up. The API base is fixed here, though, so a new base takes effect only on the next
        // start.
        val hubSync = HubSync(st, resolvedBase) { sessionProvider?.invoke() ?: ("" to "") }
        sync = hubSync

        val hubServer = HubServer(
            store = st,
            port = DEFAULT_PORT,
            deviceName = model,
            appVersion = appVersion(context),
            hubId = hubId,
            syncRunner = { hubSync.syncOnce() },
            menuPuller = { pullMenuNow() },
            printerStatus = { printerStatusProvider?.invoke() ?: "" },
            printerWrite = { bytes -> printerWriteProvider?.invoke(bytes) ?: "no_printer_pipeline" },
        )
        val ok = hubServer.start()
        // server is assigned only on success. On failure the error is persisted so lastError() can
        // still report it once server is null.
        if (ok) {
            server = hubServer
            startedAt = System.currentTimeMillis()
            st.setSetting("hub_last_started", startedAt.toString())
            advertise(appCtx, hubId)
            startSyncWorker()
        } else {
            st.setSetting("hub_last_error", hubServer.lastError)
            Log.w(TAG, "Hub did not start: ${hubServer.lastError}")
        }
        return ok
    }

    /**
     * Background loop: every tick pushes queued sales, and every few ticks
     * refreshes the offline menu. Ends when interrupted.
     */
    private fun startSyncWorker() {
        // At most one worker runs. stopSyncWorker() clears the field so a later start can create a
        // new one.
        if (syncThread != null) return
        val t = Thread({
            var tick = 0
            while (true) {
                try {
                    // stopSyncWorker() interrupts the thread. An interrupt during this sleep ends
                    // the loop.
                    Thread.sleep(SYNC_INTERVAL_MS)
                } catch (e: Throwable) {
                    return@Thread
                }
                // The loop exits if there is no sync engine to use.
                val cur = sync ?: return@Thread
                // tick counts every wake-up, including ones skipped for lack of a session. Menu
                // refreshes land on ticks 5, 10, 15 and so on (about 5, 10 and 15 minutes after
                // start) whenever a token exists at that moment.
                tick++
                val (token, posDeviceId) = sessionProvider?.invoke() ?: ("" to "")
                if (token.isEmpty()) continue   // nothing authenticated yet; sales queue locally

                // Every 5th tick (~5 min): keep the offline copy of the menu fresh.
                // Independent of sales — an empty day still wants a current menu.
                if (tick % MENU_REFRESH_EVERY == 0) {
                    try {
                        cur.pullMenu(token, posDeviceId)
                    } catch (e: Throwable) {
                        Log.w(TAG, "menu refresh failed", e)
                    }
                }

                // Nothing queued means don't touch the network.
                val pending = runCatching { store?.counts()?.optInt("pending") ?: 0 }.getOrDefault(0)
                if (pending <= 0) continue
                try {
                    cur.syncOnce()
                } catch (e: Throwable) {
                    // Never let a failed push kill the worker — it has to keep trying
                    // on the next tick.
                    Log.w(TAG, "background sync failed", e)
                }
            }
        }, "wizpos-hub-sync")
        // A daemon thread does not keep the process alive on its own.
        t.isDaemon = true
        t.start()
        syncThread = t
    }

    private fun stopSyncWorker() {
        syncThread?.interrupt()
        syncThread = null
    }

    /** Pushes queued sales now, or says why it cannot. */
    fun syncNow(): JSONObject {
        // A null sync means start() has never run in this process.
        val cur = sync ?: return JSONObject().put("ok", false).put("error", "hub_not_running").put("hint", "start the hub first")
        // Without this check, syncOnce would run with an empty ("", "") session.
        if (sessionProvider == null) return JSONObject()
            .put("ok", false).put("error", "no_session_source").put("hint", "open the app once so the session can be read")
        return cur.syncOnce()
    }

    fun syncStatusJson(context: Context): JSONObject {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        return JSONObject()
            .put("last_run", st.getSetting("sync_last_run"))
            .put("last_success", st.getSetting("sync_last_success"))
            .put("last_error", st.getSetting("sync_last_error"))
            .put("api_base", apiBase.ifEmpty { DEFAULT_API_BASE })
    }

    /** Pulls the menu now; 0 when there is no sync engine or no session. */
    fun pullMenuNow(): Int {
        val cur = sync ?: return 0
        // The elvis applies to the whole call, so a missing provider returns 0.
        val (token, posDeviceId) = sessionProvider?.invoke() ?: return 0
        if (token.isEmpty()) return 0
        return cur.pullMenu(token, posDeviceId)
    }

    @Synchronized
    fun stop() {
        // Advertising is withdrawn first so peers stop discovering the hub before the worker and
        // server go down.
        withdraw()
        stopSyncWorker()
        server?.stop()
        server = null
        // Resetting startedAt makes statusJson report zero uptime while stopped.
        startedAt = 0L
    }

    /** The server's last error, else the one stored from a failed start. */
    fun lastError(): String = server?.lastError ?: store?.getSetting("hub_last_error") ?: ""

    fun discoveryError(context: Context): String {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        return st.getSetting("hub_discovery_error")
    }

    fun token(context: Context): String {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        return st.token()
    }

    /** Every IPv4 address on an up, non-loopback interface, deduplicated and sorted. */
    fun lanAddresses(): List<String> {
        val out = ArrayList<String>()
        runCatching {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                if (!iface.isUp || iface.isLoopback) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    if (a is Inet4Address && !a.isLoopbackAddress) {
                        // An address whose hostAddress is null is skipped rather than added.
                        out.add(a.hostAddress ?: continue)
                    }
                }
            }
        }
        return out.distinct().sorted()
    }

    fun urls(): List<String> = lanAddresses().map { "http://$it:$DEFAULT_PORT/" }

    /**
     * Mints a six-digit pairing code that expires after PAIR_CODE_TTL_MS and
     * resets the failed-attempt counter.
     */
    fun newPairCode(context: Context): JSONObject {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        // nextInt gives 0..999999, and %06d pads the result to six digits, e.g. 4217 becomes
        // "004217".
        val code = String.format("%06d", SecureRandom().nextInt(1_000_000))
        val expires = System.currentTimeMillis() + PAIR_CODE_TTL_MS
        st.setSetting("pair_code", code)
        st.setSetting("pair_code_expires", expires.toString())
        // Minting a code clears earlier failed attempts, so a new code starts with a full
        // allowance.
        st.setSetting("pair_fails", "0")
        return JSONObject()
            .put("code", code)
            .put("expires_at", expires)
            .put("ttl_ms", PAIR_CODE_TTL_MS)
    }

    /** Seconds left on the pending code. */
    fun pairCodeSecondsLeft(context: Context): Long {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        // A missing or unparsable expiry counts as no code.
        val expires = st.getSetting("pair_code_expires").toLongOrNull() ?: return 0L
        if (expires <= 0L) return 0L
        // Integer division truncates: 90,500 ms left reports 90 s. A past expiry reports 0, never
        // a negative number.
        return ((expires - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
    }

    private fun advertise(context: Context, hubId: String) {
        // A non-null listener means this process is already advertising, so a second start does
        // not register a duplicate service.
        if (registrationListener != null) return
        val mgr = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return

        val info = NsdServiceInfo().apply {
            serviceName = "WizPOS Hub $hubId"
            serviceType = SERVICE_TYPE
            port = DEFAULT_PORT
            // TXT attributes are best-effort metadata; failures are ignored.
            runCatching {
                setAttribute("hub_id", hubId)
                setAttribute("api", "1")
            }
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(i: NsdServiceInfo) {
                Log.i(TAG, "mDNS: advertising ${i.serviceName} as $SERVICE_TYPE")
                store?.setSetting("hub_discovery_error", "")
            }
            override fun onRegistrationFailed(i: NsdServiceInfo, code: Int) {
                Log.w(TAG, "mDNS registration failed: $code")
                store?.setSetting("hub_discovery_error", "mDNS registration failed ($code)")
            }
            override fun onServiceUnregistered(i: NsdServiceInfo) {}
            override fun onUnregistrationFailed(i: NsdServiceInfo, code: Int) {}
        }
        // Registration runs on the main looper. The NSD fields are set only after registerService
        // returns without throwing, so withdraw() unregisters only a registration that was
        // actually handed to the manager.
        Handler(Looper.getMainLooper()).post {
            // A stop() before this runs leaves nothing to advertise; a restart's own post may
            // have registered already.
            if (!isRunning || registrationListener != null) return@post
            val ok = runCatching { mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            if (ok.isSuccess) {
                nsdManager = mgr
                registrationListener = listener
            }
            ok.exceptionOrNull()?.let {
                Log.w(TAG, "mDNS registerService threw", it)
                store?.setSetting("hub_discovery_error", "mDNS registerService threw: ${it.message}")
            }
        }
    }

    private fun withdraw() {
        val mgr = nsdManager
        val listener = registrationListener
        // Both fields are cleared before the unregister is posted, so a repeated stop() finds
        // nothing and never unregisters the same listener twice. The captured locals carry it into
        // the posted block.
        nsdManager = null
        registrationListener = null
        if (mgr == null || listener == null) return
        Handler(Looper.getMainLooper()).post {
            runCatching { mgr.unregisterService(listener) }
                .onFailure { Log.w(TAG, "mDNS unregister threw", it) }
        }
    }

    fun statusJson(context: Context): JSONObject {
        val st = store ?: HubStore(context.applicationContext).also { store = it }
        return JSONObject()
            .put("running", isRunning)
            .put("port", DEFAULT_PORT)
            .put("hub_id", st.getSetting("hub_id"))
            .put("menu_items", st.menuCount())
            .put("orders", st.counts())
            .put("addresses", JSONArray().apply { lanAddresses().forEach { put(it) } })
            .put("uptime_ms", if (startedAt > 0) System.currentTimeMillis() - startedAt else 0L)
            .put("last_error", lastError())
            .put("discovery_error", st.getSetting("hub_discovery_error"))
            .put("discovery_type", SERVICE_TYPE)
            .put("sync", syncStatusJson(context))
    }

    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    }.getOrDefault("?")

    /** Background sync cadence. */
    private const val SYNC_INTERVAL_MS = 60_000L
    /** How long a minted pairing code stays valid. */
    private const val PAIR_CODE_TTL_MS = 2 * 60 * 1000L
}
