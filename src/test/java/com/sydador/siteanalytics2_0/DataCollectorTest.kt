/*
 * Drives DataCollector through HostActivity's lifecycle under HostTest's MockWebServer and checks
 * three kinds of evidence: the decrypted rows left in the database, the requests the server
 * recorded, and the lines logged under the DataCollector tag. Each test starts the host, reports
 * page loads, and moves the main looper's clock with advance. It then polls with waitUntil,
 * because storing and uploading finish only after the looper and the server threads have run.
 * Server behaviour is set through HostTest's fields before startHost.
 */
package com.sydador.siteanalytics2_0

import android.os.Looper
import android.os.SystemClock
import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import com.sydador.siteanalytics2_0.networking.token.AccessTokenStorageImpl
import com.sydador.siteanalytics2_0.networking.token.isExpired
import com.sydador.siteanalytics2_0.networking.token.tokenFromJsonString
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class DataCollectorTest : HostTest() {

    @Test
    fun pageLoadsAndPauseStoreEncryptedRecordsWithTheirReferrers() {
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        // The 20 ms pause gives the first page a time on page that the last assertion can check.
        // It also separates the two deviceTimestamp values that the rows are sorted by.
        Thread.sleep(20)
        DataCollector.onPageLoadStarted("https://example.org/b")
        host.pause()

        waitUntil { rows().size == 2 }
        // The table returns rows in no order the test relies on, so they are sorted by device time
        // before being split into first and second.
        val (first, second) = rows().sortedBy { it.getLong("deviceTimestamp") }
        assertEquals("https://example.org/a", first.getString("targetUrl"))
        assertEquals("", first.getString("referrerUrl"))
        assertEquals("https://example.org/b", second.getString("targetUrl"))
        assertEquals("https://example.org/a", second.getString("referrerUrl"))
        assertEquals("user-1", second.getString("userId"))
        assertTrue(first.getLong("timeOnPage") >= 20)
    }

    @Test
    fun resumeDetectsTheIpThatLandsInTheRecord() {
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        // Waits until the IP request has reached the server's "/" path. The extra second of looper
        // time lets the answer reach the collector before pause writes the record.
        waitUntil { calls("/").isNotEmpty() }
        runMainLooper(1000)
        host.pause()

        waitUntil { rows().size == 1 }
        // The address the dispatcher in HostTest serves at "/".
        assertEquals("203.0.113.7", rows()[0].getString("ip"))
    }

    @Test
    fun uploadSendsTheEncryptedBatchWithTheAccessTokenAndEmptiesTheTable() {
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        DataCollector.onPageLoadStarted("https://example.org/b")
        // A page is stored when the next one starts, so the second page is still current and only
        // the first has a row here.
        waitUntil { rows().size == 1 }
        val stored = rows()[0]
        // Seven seconds of looper time brings the first upload after resume due, as the retry test
        // below also assumes.
        advance(7)

        waitUntil { rows().isEmpty() }
        // The API key is HostActivity's default setting.
        assertEquals("api-key-1", JSONObject(calls("/auth").single().body).getString("api_key"))
        val upload = calls("/process").single()
        assertEquals("Bearer access-3600", upload.authorization)
        val body = JSONObject(upload.body)
        assertEquals("1", body.getString("eventType"))
        // The batch is a JSON object keyed by a timestamp with millisecond precision, and it is
        // encrypted with the same key the rows are.
        val batch = JSONObject(DataEncryptor(SECRET_KEY).decrypt(body.getJSONObject("request").getString("enRequest"))!!)
        // The uploaded record must match the stored row field for field.
        assertEquals(stored.toString(), batch.getJSONObject(batch.keys().next()).toString())
        assertTrue(batch.keys().next().matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}""")))
        assertTrue(dataCollectorLogs().any { it.startsWith("Data upload success") })
        val storage = AccessTokenStorageImpl(RuntimeEnvironment.getApplication())
        assertEquals("access-3600", tokenFromJsonString(storage.accessTokenString)!!.token)
        // The refresh token from the server lasts 86400 s, so it is still valid right after the
        // upload.
        assertFalse(tokenFromJsonString(storage.refreshTokenString)!!.isExpired())
    }

    @Test
    fun uploadSuccessKeepsTheRowsStoredWhileTheBatchWasInFlight() {
        // A latch of count 1 holds every /process answer until countDown. This lets page c be
        // reported, storing page b, while the upload is still in flight.
        processGate = CountDownLatch(1)
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        DataCollector.onPageLoadStarted("https://example.org/b")
        waitUntil { rows().size == 1 }
        advance(7)
        waitUntil { calls("/process").isNotEmpty() }
        DataCollector.onPageLoadStarted("https://example.org/c")
        waitUntil { rows().size == 2 }
        processGate.countDown()

        // The success deletes only the uploaded row (page a), so page b, stored during the upload,
        // remains.
        waitUntil { rows().size == 1 }
        assertEquals("https://example.org/b", rows()[0].getString("targetUrl"))
    }

    @Test
    fun uploadErrorsAreRetriedTwiceAndTheRowsStayUntilASuccess() {
        processStatus = 500
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        DataCollector.onPageLoadStarted("https://example.org/b")
        waitUntil { rows().size == 1 }
        // The three attempts come at 7 s, 14 s and 28 s of looper time. Each loop waits until one
        // more upload error has been logged.
        for ((attempt, seconds) in listOf(1 to 7L, 2 to 7L, 3 to 14L)) {
            advance(seconds)
            waitUntil { dataCollectorLogs().count { it.startsWith("data upload error") } == attempt }
        }
        assertTrue(dataCollectorLogs().last().endsWith("errorCode: 500"))
        // Another 14 s brings no fourth /process call: an error is retried twice, and the row
        // stays.
        advance(14)
        runMainLooper(300)
        assertEquals(3, calls("/process").size)
        assertEquals(1, rows().size)

        processStatus = 200
        // With the default bounds of 2 to 5 minutes, 300 s covers the next scheduled upload, which
        // now succeeds and empties the table.
        advance(300)
        waitUntil { rows().isEmpty() }
    }

    @Test
    fun scheduledUploadsFollowTheAcceptedBoundsElseTwoToFiveMinutes() {
        // Bounds are in minutes. The (6, 1) case falls back to 2 to 5 minutes. The (4, 3) case
        // keeps the 4-minute lower bound but uses 5 as the upper bound.
        assertTrue(scheduledUploadDelay(3, 4) in 180_000L until 240_000L)
        assertTrue(scheduledUploadDelay(6, 1) in 120_000L until 300_000L)
        assertTrue(scheduledUploadDelay(4, 3) in 240_000L until 300_000L)
    }

    private fun scheduledUploadDelay(minInterval: Long, maxInterval: Long): Long {
        // Set before startHost because HostActivity reads these properties in onCreate. stopAll
        // clears them after the test.
        System.setProperty("siteanalytics.minInterval", "$minInterval")
        System.setProperty("siteanalytics.maxInterval", "$maxInterval")
        startHost()
        val resumedAt = SystemClock.uptimeMillis()
        advance(7)
        runMainLooper(300)
        // After the upload at 7 s, the next task on the looper is the following scheduled upload.
        // Its time is measured from the resume.
        return shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - resumedAt
    }

    @Test
    fun pauseStoresTheCurrentPageAndStopsUploads() {
        startHost()
        host.pause()
        runMainLooper(200)
        // Pausing before any page load stores nothing.
        assertTrue(rows().isEmpty())

        host.resume()
        DataCollector.onPageLoadStarted("https://example.org/a")
        Thread.sleep(20)
        host.pause()
        waitUntil { rows().size == 1 }
        assertTrue(rows()[0].getLong("timeOnPage") >= 20)
        // An hour of looper time after the pause produces no upload.
        advance(3600)
        runMainLooper(300)
        assertTrue(calls("/process").isEmpty())
    }

    @Test
    fun destroyStopsStoringPages() {
        startHost()
        // After destroy, page loads no longer produce rows.
        host.pause().stop().destroy()
        DataCollector.onPageLoadStarted("https://example.org/a")
        DataCollector.onPageLoadStarted("https://example.org/b")
        runMainLooper(300)
        assertTrue(rows().isEmpty())
    }

    @Test
    fun logWritesToAndroidLogUnderTheTag() {
        DataCollector.log("hello", "Host")
        assertEquals("hello", ShadowLog.getLogsForTag("Host").single().msg)
    }
}
