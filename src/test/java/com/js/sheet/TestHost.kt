package com.js.sheet

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.LedgerApiStub
import java.nio.file.Path

/**
 * The ledger API stand-in, started once for the test JVM, and the app pointed at it.
 */
object LedgerServer {
    val stub = LedgerApiStub(Path.of("stubs"))

    init {
        // As on a device: Retrofit and OkHttp see an Android VM and deliver replies on the main looper.
        System.setProperty("java.vm.name", "Dalvik")
        val port = stub.start(0)
        System.setProperty("ledger.api", "http://127.0.0.1:$port/api/")
    }
}

/** Runs the main looper until the condition holds (network replies arrive on it), or fails after five seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
