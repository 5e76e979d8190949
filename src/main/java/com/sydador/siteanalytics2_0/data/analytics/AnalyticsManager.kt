/*
 * Tracks page visits and stores each finished visit in encrypted form. onPageLoadStarted closes
 * the open record, saves it, and opens a new one whose referrer is the previous target.
 * onActivityPaused closes and saves the open record without opening another. Saving chains toJson,
 * encrypt and saveData, and drops the record if either of the first two returns null.
 * readAnalyticsData remembers the highest id it has read, and clearDatabase passes that id on, so
 * reading must come before clearing.
 */
package com.sydador.siteanalytics2_0.data.analytics

import com.sydador.siteanalytics2_0.db.DatabaseManager
import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AnalyticsManager(
    private val userId: String,
    private val dataEncryptor: DataEncryptor,
    private val databaseManager: DatabaseManager)
{
    /**
     * Stays unset until the first page load, so every access first checks isInitialized.
     */
    private lateinit var analytics: Analytics
    private var ipAddress: String = ""
    private var lastReadId = 0L

    fun onIpDetected(ipAddress: String) {
        if (::analytics.isInitialized) {
            analytics = analytics.copy(ip = ipAddress)
        }
        this.ipAddress = ipAddress
    }

    fun onPageLoadStarted(url: String?) {
        if (::analytics.isInitialized) {
            // For example, a page loaded at 1000 ms and left at 4500 ms gets a timeOnPage of 3500.
            analytics = analytics.copy(timeOnPage = System.currentTimeMillis() - analytics.deviceTimestamp)
            saveAnalyticsData()
        }

        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val locale = Locale.getDefault()
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", locale)
        dateFormat.timeZone = utcTimeZone

        // The previous page's target becomes the referrer of the new one
        analytics = Analytics(0, dateFormat.format(Date()), System.currentTimeMillis(), userId, ipAddress, if (::analytics.isInitialized) analytics.targetUrl else "", url ?: "")
    }

    fun onActivityPaused() {
        if (::analytics.isInitialized && !analytics.isEmpty()) {
            analytics = analytics.copy(timeOnPage = System.currentTimeMillis() - analytics.deviceTimestamp)
            saveAnalyticsData()
        }
    }

    private fun saveAnalyticsData() {
        analytics.toJson()?.let { json ->
            dataEncryptor.encrypt(json.toString())?.let { encryptedData ->
                databaseManager.saveData(EncryptedAnalytics(encryptedData = encryptedData))
            }
        }
    }

    interface OnDecryptedDataReadListener {
        fun onDecryptedDataRead(data: List<String?>)
    }

    fun readAnalyticsData(onDecryptedDataReadListener: OnDecryptedDataReadListener) {
        databaseManager.getData(object : DatabaseManager.OnEncryptedDataReadListener {
            override fun onDataRead(encryptedAnalytics: List<EncryptedAnalytics>) {
                // An empty read keeps the earlier id, so clearDatabase still uses the last real
                // bound.
                lastReadId = encryptedAnalytics.maxOfOrNull { it.id } ?: lastReadId
                val decryptedData = encryptedAnalytics.map { dataEncryptor.decrypt(it.encryptedData) }
                onDecryptedDataReadListener.onDecryptedDataRead(decryptedData)
            }
        })
    }

    fun clearDatabase()
    {
        databaseManager.clearDatabase(lastReadId)
    }
}
