/*
 * Checks the native-hub service under Robolectric by pointing the app's native library folder at a
 * directory and starting the service as GoHubService.start asks. With the stubs directory it waits
 * for the hub's JSON log line and checks that the port, web origin, database path and self-signed
 * TLS reached the process, then checks that destroying the service ends its one child process.
 * With an empty directory it checks the stored message and that the service stops itself.
 */
package com.zenranor.wizpos.bridge

import java.io.File
import java.nio.file.Files
import kotlin.streams.toList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoHubServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the service as GoHubService.start asks the system to, with the hub binary in [libDir]. */
    private fun start(libDir: File) = app.run {
        applicationInfo.nativeLibraryDir = libDir.absolutePath
        GoHubService.start(this, 9443, "http://127.0.0.1:8080")
        // nextStartedService takes the intent that GoHubService.start recorded, and
        // startCommand(0, 1) delivers it as the first start.
        Robolectric.buildService(GoHubService::class.java, shadowOf(this).nextStartedService).create().startCommand(0, 1)
    }

    @Test fun runsTheBinaryWithThePortAndOriginUntilStopped() {
        val service = start(File("stubs"))
        val log = File(app.filesDir, "hub/hub.log")
        val deadline = System.currentTimeMillis() + 10_000
        // The hub writes its log asynchronously, so the test polls every 50 ms for up to 10
        // seconds before reading it.
        while (log.length() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val line = JSONObject(log.readText())
        assertEquals("0.0.0.0:9443", line.getString("addr"))
        assertEquals("http://127.0.0.1:8080", line.getString("web_origin"))
        assertEquals(File(app.filesDir, "hub/hub.db").absolutePath, line.getString("db"))
        assertTrue(line.getBoolean("tls_self_signed"))
        assertEquals("The hub is running on port 9443.", GoHubService.lastMessage(app))
        // single() fails unless exactly one child process is running, so a leftover or missing hub
        // process fails the test.
        val hub = ProcessHandle.current().children().toList().single()
        service.destroy()
        assertFalse(hub.isAlive)
    }

    @Test fun withNoBinaryItSaysSoAndStopsItself() {
        val service = start(Files.createTempDirectory("nolib").toFile()).get()
        assertEquals("This build does not carry the hub for this device's CPU.", GoHubService.lastMessage(app))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
