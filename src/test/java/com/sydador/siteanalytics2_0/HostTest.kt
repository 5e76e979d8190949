/*
 * Gives each subclass test a fresh MockWebServer, database and activity. The dispatcher records
 * every request into calls, then answers by path: an IP address at "/", tokens at /auth and
 * /refresh, and processStatus at /process, held back while processGate is closed. startServer
 * points the siteanalytics.* properties at the server before any startHost, so the activity's
 * onCreate picks them up. stopAll undoes all of this, so no state carries over to the next test.
 */
package com.sydador.siteanalytics2_0

import android.os.Looper
import com.sydador.siteanalytics2_0.db.AnalyticsDatabase
import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Runs HostActivity under Robolectric against a MockWebServer that answers as the IP service and
 * the analytics server do, and records what reaches it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    class Call(val path: String, val authorization: String?, val body: String)

    val server = MockWebServer()
    /**
     * The server's threads append while the test thread reads, which needs a list that is safe for
     * concurrent use.
     */
    val calls = CopyOnWriteArrayList<Call>()
    var processStatus = 200
    /**
     * A count of 0 makes await return at once, so /process answers are not held back unless a test
     * sets a new latch.
     */
    var processGate = CountDownLatch(0)
    var tokenResponse = """{"access_token": {"token": "access-3600", "expires_in": 3600},
        "refresh_token": {"token": "refresh-86400", "expires_in": 86400}}"""
    lateinit var host: ActivityController<HostActivity>

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // readUtf8 consumes the body, so it is read once here and kept in the Call.
                calls += Call(path, request.getHeader("Authorization"), request.body.readUtf8())
                return when (path) {
                    "/" -> MockResponse().setBody("203.0.113.7")
                    "/auth", "/refresh" -> MockResponse().setBody(tokenResponse)
                    "/process" -> {
                        // Blocks the server thread, not the test, until the test counts the latch
                        // down.
                        processGate.await()
                        MockResponse().setResponseCode(processStatus).setBody("""{"message": "received"}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty("siteanalytics.ipServiceUrl", server.url("/").toString())
        System.setProperty("siteanalytics.baseUrl", server.url("/").toString())
    }

    @After
    fun stopAll() {
        finishHost()
        // Closes the singleton database and clears it, so the next test's getInstance builds a new
        // one.
        AnalyticsDatabase::class.java.getDeclaredField("INSTANCE").run {
            isAccessible = true
            (get(null) as AnalyticsDatabase?)?.close()
            set(null, null)
        }
        server.shutdown()
        System.getProperties().keys.removeIf { it.toString().startsWith("siteanalytics.") }
    }

    fun startHost() {
        finishHost()
        host = Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    private fun finishHost() {
        // Skips the shutdown steps for a host that a test has already destroyed.
        if (::host.isInitialized && !host.get().isDestroyed) host.pause().stop().destroy()
    }

    fun calls(path: String) = calls.filter { it.path == path }

    /**
     * Polls up to 1000 times at about 10 ms each, roughly 10 s of real time, running the looper
     * between checks.
     */
    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            runMainLooper(10)
            if (condition()) return
        }
        fail("condition not met")
    }

    fun dataCollectorLogs() = ShadowLog.getLogsForTag("DataCollector").map { it.msg }

    /** Lets the main looper's clock run on, as the device's would. */
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Decrypts every stored row with SECRET_KEY, which matches HostActivity's default secretKey.
     */
    fun rows(): List<JSONObject> = runBlocking {
        AnalyticsDatabase.getInstance(RuntimeEnvironment.getApplication()).dao().getEncryptedData()
    }.map { JSONObject(DataEncryptor(SECRET_KEY).decrypt(it.encryptedData)!!) }

    companion object {
        const val SECRET_KEY = "0123456789abcdef"
    }
}

/** Runs the main looper's due work for about this long in real time, while other threads answer. */
fun runMainLooper(millis: Long) {
    // Rounds down: 25 ms gives two rounds, and anything under 10 ms gives none.
    repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
