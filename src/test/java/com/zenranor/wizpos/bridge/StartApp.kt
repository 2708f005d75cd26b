package com.zenranor.wizpos.bridge

import com.zenranor.wizpos.bridge.stubs.AndroidKeyStoreStub
import com.zenranor.wizpos.bridge.stubs.ShopApiStub
import java.io.File
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app under Robolectric as a user would and keeps it up for
 * -Dwizpos.minutes (default 10), so that the hub answers on http://127.0.0.1:8787.
 * The shop's API is the stand-in in stubs/, and the page's sign-in is played for it. The device
 * keystore's stand-in is registered first, as Android registers the real one.
 * Left out of the normal test run; start it with `mvn test -Dtest=StartApp -Dwizpos.minutes=10`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        Security.addProvider(AndroidKeyStoreStub())
        val shop = ShopApiStub(0, File("stubs/products.json"), "wordpress_logged_in=shop", "start-nonce").start()
        println("Shop API stand-in on http://127.0.0.1:${shop.port}${ShopApiStub.BASE}/")
        val activity = TestApp.startHub("http://127.0.0.1:${shop.port}/login/")
        TestApp.signIn(activity, "wordpress_logged_in=shop", "start-nonce")
        val bridge = TestApp.bridge(activity)
        println("Hub status: ${bridge.hubStatus()}")
        println("Hub URLs: ${bridge.hubUrls()} (and http://127.0.0.1:8787/ on this machine)")
        println("Pairing code: ${bridge.hubPairCode()}")
        val end = System.currentTimeMillis() + (System.getProperty("wizpos.minutes") ?: "10").toLong() * 60_000
        while (System.currentTimeMillis() < end) {
            TestApp.idle()
            Thread.sleep(100)
        }
        TestApp.reset()
        shop.stop()
    }
}
