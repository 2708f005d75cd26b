/*
 * Runs a native hub executable as a child process of a foreground service and records how each
 * start attempt went. The companion's start builds an intent with the port and web origin, and
 * onCreate posts the notification before any start command runs. onStartCommand then checks for
 * the binary, builds the command line and launches the process, with its output going to a log
 * file. The process field is the state they share: a live process makes later start commands
 * return early, and onDestroy shuts it down and clears it.
 */
package com.zenranor.wizpos.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the bundled hub binary (libwizposhub.so from `nativeLibraryDir`) as a
 * child process inside a foreground service. Its database, data directory and
 * log live under the app's private `filesDir/hub`.
 *
 * The hub listens on all interfaces with a self-signed TLS certificate. The
 * outcome of each start attempt is kept in shared preferences and can be read
 * back through [lastMessage].
 */
class GoHubService : Service() {

    /**
     * Non-null and alive means the hub is already running, so onStartCommand returns early; only
     * onDestroy sets it back to null.
     */
    private var process: Process? = null

    companion object {
        /** The bundled hub binary, looked up in the app's native library directory. */
        const val BINARY = "libwizposhub.so"

        const val EXTRA_PORT = "port"
        const val EXTRA_WEB_ORIGIN = "web_origin"
        const val DEFAULT_PORT = 8787

        // Where the last outcome message of the service is kept.
        private const val PREFS = "wizpos_bridge"
        /**
         * Preference key whose value report() overwrites each time; lastMessage reads it back.
         */
        const val KEY_LAST = "go_hub_last"

        private const val NOTIFICATION_ID = 41
        private const val CHANNEL = "wizpos_hub"

        /**
         * Starts the hub. Safe to call repeatedly (onStartCommand no-ops if
         * already running).
         *
         * @param webOrigin Passed to the binary as `-web-origin` verbatim; a
         *   blank value leaves the flag out.
         */
        fun start(context: Context, port: Int = DEFAULT_PORT, webOrigin: String = "") {
            // On API 26+ startForegroundService requires the service to call startForeground soon
            // after starting, and onCreate does that.
            val intent = Intent(context, GoHubService::class.java)
                .putExtra(EXTRA_PORT, port)
                .putExtra(EXTRA_WEB_ORIGIN, webOrigin)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            // Stopping the service runs onDestroy, which ends the child process.
            context.stopService(Intent(context, GoHubService::class.java))
        }

        fun lastMessage(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, "") ?: ""
    }

    override fun onCreate() {
        super.onCreate()
        // This runs once per service instance, before the first onStartCommand, so it also covers
        // the paths that stop the service straight away.
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while the hub is alive ignores the new extras, so a different port or
        // origin takes effect only after a stop.
        if (process?.isAlive == true) return START_STICKY

        val binary = File(applicationInfo.nativeLibraryDir, BINARY)
        if (!binary.exists()) {
            // Nothing to run on this build: report rather than crash.
            report("This build does not carry the hub for this device's CPU.")
            stopSelf()
            return START_NOT_STICKY
        }

        val dataDir = File(filesDir, "hub").apply { mkdirs() }
        val db = File(dataDir, "hub.db")
        val logFile = File(dataDir, "hub.log")

        // After the system recreates a START_STICKY service, the intent is null, so defaults apply
        // and the web origin is empty.
        val port = intent?.getIntExtra(EXTRA_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
        val webOrigin = intent?.getStringExtra(EXTRA_WEB_ORIGIN) ?: ""

        val args = mutableListOf(
            binary.absolutePath,
            "-addr", "0.0.0.0:$port",
            "-tls-self-signed",
            "-db", db.absolutePath,
            "-data-dir", dataDir.absolutePath,
            "-log-json",
        )
        if (webOrigin.isNotBlank()) args += listOf("-web-origin", webOrigin)

        try {
            // Stderr is merged into stdout and both go to hub.log; redirecting to a File truncates
            // it, so each launch overwrites the previous log.
            process = ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(logFile)
                .start()
            // This runs as soon as the process has launched, so the message does not confirm that
            // the port is accepting connections.
            report("The hub is running on port $port.")
        } catch (ex: Exception) {
            // If the exception has no message, the text ends in "null".
            report("The hub could not start: ${ex.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back here with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        process?.let {
            it.destroy()
            // destroy asks the process to exit; waitFor blocks the main thread for up to 3 seconds
            // before the process is killed forcibly.
            if (!it.waitFor(3, TimeUnit.SECONDS)) it.destroyForcibly()
        }
        process = null
        super.onDestroy()
    }

    /** Called when the dataSync foreground service time budget runs out. */
    override fun onTimeout(startId: Int) {
        report("Android stopped the hub: a dataSync service is allowed six hours in twenty-four. Open the app to start it again, or run the hub on a device that stays plugged in.")
        // The service stops only if startId is the most recent start request.
        stopSelf(startId)
    }

    /**
     * Binding is not supported; callers use the companion's start, stop and lastMessage.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every onCreate; creating a channel with an existing id does not reset
            // the user's settings for it.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Local hub", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shows that this device is running the shop's hub."
                }
            )
        }
        // The builder without a channel id is deprecated but needed below O.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder
            .setContentTitle("WizPOS hub")
            .setContentText("This device is the shop's hub for other devices.")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
    }

    private fun report(message: String) {
        // apply writes to disk in the background, but lastMessage in the same process sees the new
        // value at once.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST, message).apply()
    }
}
