package ru.evrerex.rakhmanov.meteo

import android.os.Looper
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.meteoserver.MeteoServerStub

/** Runs the meteo server stand-in's two instances around each test; a test may stop either. */
class MeteoServers : ExternalResource() {
    private val running = mutableMapOf<String, MeteoServerStub>()

    override fun before() {
        running["primary"] = MeteoServerStub("127.0.0.1").apply { start() }
        running["fallback"] = MeteoServerStub("127.0.0.2", "/drwez").apply { start() }
    }

    fun stop(name: String) = running.remove(name)?.stop()

    override fun after() = running.keys.toList().forEach { stop(it) }
}

/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Condition not met in time")
}
