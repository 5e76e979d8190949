package com.sydador.siteanalytics2_0

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The host's part, as an app does it: calls DataCollector from its own lifecycle. Its settings are
 * system properties named siteanalytics.<setting>, so that a run can point it at a server.
 */
class HostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        DataCollector.onActivityCreated(
            this,
            isDebug = true,
            userId = setting("userId", "user-1"),
            baseUrl = setting("baseUrl", "http://127.0.0.1:8080/"),
            secretKey = setting("secretKey", "0123456789abcdef"),
            apiKey = setting("apiKey", "api-key-1"),
            eventType = setting("eventType", "1"),
            minInterval = setting("minInterval", "2").toLong(),
            maxInterval = setting("maxInterval", "5").toLong()
        )
    }

    override fun onResume() {
        super.onResume()
        DataCollector.onActivityResumed()
    }

    override fun onPause() {
        DataCollector.onActivityPaused()
        super.onPause()
    }

    override fun onDestroy() {
        DataCollector.onActivityDestroyed()
        super.onDestroy()
    }

    private fun setting(name: String, default: String) = System.getProperty("siteanalytics.$name", default)
}
