package com.sydador.siteanalytics2_0

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The example: a user's visit to an app that hosts the library, run under Robolectric against the
 * stand-in server from stubs/ (see the README). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun browse() {
        ShadowLog.stream = System.out
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        load("https://example.org/", 2)
        load("https://example.org/news", 1)
        load("https://example.org/news/42", 2)
        letUploadHappen()
        host.pause()
        host.resume()
        load("https://example.org/contact", 2)
        letUploadHappen()
        host.pause().stop().destroy()
    }

    private fun load(url: String, seconds: Int) {
        DataCollector.onPageLoadStarted(url)
        runMainLooper(seconds * 1000L)
    }

    /** Moves the device's clock past the 3–7 s upload delay, then lets the upload finish. */
    private fun letUploadHappen() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        runMainLooper(3000)
    }
}
