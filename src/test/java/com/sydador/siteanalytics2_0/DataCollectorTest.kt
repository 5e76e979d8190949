package com.sydador.siteanalytics2_0

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataCollectorTest : HostTest() {

    @Test
    fun pageLoadsAndPauseStoreEncryptedRecordsWithTheirReferrers() {
        startHost()
        DataCollector.onPageLoadStarted("https://example.org/a")
        Thread.sleep(20)
        DataCollector.onPageLoadStarted("https://example.org/b")
        host.pause()

        waitUntil { rows().size == 2 }
        val (first, second) = rows().sortedBy { it.getLong("deviceTimestamp") }
        assertEquals("https://example.org/a", first.getString("targetUrl"))
        assertEquals("", first.getString("referrerUrl"))
        assertEquals("https://example.org/b", second.getString("targetUrl"))
        assertEquals("https://example.org/a", second.getString("referrerUrl"))
        assertEquals("user-1", second.getString("userId"))
        assertTrue(first.getLong("timeOnPage") >= 20)
    }
}
