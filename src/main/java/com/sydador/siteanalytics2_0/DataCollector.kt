/*
 * Acts as the app-wide analytics entry point: onActivityCreated builds the database, encryption,
 * IP detection, token and upload objects and hands them to a DataCollectingHelper, and later
 * resume, pause and page-load events are forwarded to that helper. The object passes itself to the
 * database manager and the helper as their coroutine owner, so work they launch through it runs on
 * the main-thread scope and stops when onActivityDestroyed cancels that scope.
 */
package com.sydador.siteanalytics2_0

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.sydador.siteanalytics2_0.data.analytics.AnalyticsManager
import com.sydador.siteanalytics2_0.db.AnalyticsDatabase
import com.sydador.siteanalytics2_0.db.DatabaseManager
import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import com.sydador.siteanalytics2_0.networking.data_upload.DataUploader
import com.sydador.siteanalytics2_0.networking.data_upload.createDataSenderApi
import com.sydador.siteanalytics2_0.networking.ip_detection.IpDetectionManager
import com.sydador.siteanalytics2_0.networking.ip_detection.IpDetector
import com.sydador.siteanalytics2_0.networking.ip_detection.createIpDetectionApi
import com.sydador.siteanalytics2_0.networking.token.AccessManager
import com.sydador.siteanalytics2_0.networking.token.AccessTokenStorageImpl
import com.sydador.siteanalytics2_0.networking.token.TokenObtainerImpl
import com.sydador.siteanalytics2_0.networking.token.createTokenApi

object DataCollector : CoroutineScopeOwner() {
    fun onActivityCreated(
        activity: AppCompatActivity,
        isDebug: Boolean,
        userId: String,
        baseUrl: String,
        secretKey: String,
        apiKey: String,
        eventType: String = "1",
        minInterval: Long = DataCollectingHelper.DEFAULT_SCHEDULED_DATA_UPLOAD_MIN_INTERVAL_MINUTES,
        maxInterval: Long = DataCollectingHelper.DEFAULT_SCHEDULED_DATA_UPLOAD_MAX_INTERVAL_MINUTES,
    ) {
        // The scope must exist before the managers below can launch work through this object.
        onCreated()

        val databaseManager = DatabaseManager(AnalyticsDatabase.getInstance(activity.applicationContext).dao(), this)
        // One encryptor instance is shared by the analytics manager and the helper.
        val dataEncryptor = DataEncryptor(secretKey)
        val analyticsManager = AnalyticsManager(userId, dataEncryptor, databaseManager)
        val ipDetectionManager = IpDetectionManager(
            IpDetector(createIpDetectionApi(isDebug))
        )
        val accessManager = AccessManager(
            TokenObtainerImpl(
                createTokenApi(baseUrl, isDebug)
            )
        )
        val accessTokenStorage = AccessTokenStorageImpl(activity.applicationContext)
        val dataUploader = DataUploader(eventType, createDataSenderApi(baseUrl, isDebug))

        helper = DataCollectingHelper(
            isDebug,
            analyticsManager,
            this,
            ipDetectionManager,
            accessManager,
            accessTokenStorage,
            apiKey,
            dataEncryptor,
            dataUploader,
            minInterval,
            maxInterval
        )
    }

    /**
     * Like the other forwarding calls, this throws if onActivityCreated has not run yet, since
     * helper is lateinit.
     */
    fun onActivityResumed() = helper.onActivityResumed()

    fun onPageLoadStarted(url: String?) = helper.onPageLoadStarted(url)

    /**
     * Cancels the scope, which stops pending launches; helper stays assigned.
     */
    fun onActivityDestroyed() = onDestroyed()

    fun onActivityPaused() = helper.onActivityPaused()

    private lateinit var helper: DataCollectingHelper
    private const val TAG = "DataCollector"
    const val NUMBER_OF_RETRIES = 2
    /**
     * Writes at info level, under the DataCollector tag unless another tag is given.
     */
    fun log(message: String, tag: String = TAG) {
        Log.i(tag, message)
    }
}
