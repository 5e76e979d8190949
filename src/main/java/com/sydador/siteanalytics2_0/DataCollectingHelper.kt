/*
 * Ties an activity's resume and pause to a cycle of analytics uploads posted on a main-thread
 * Handler. On resume it starts IP detection, which feeds the analytics manager, and posts one
 * upload a few seconds out plus a periodic upload that reschedules itself. On pause it removes
 * both pending tasks and resets the retry counter. Each upload requests an access token and stores
 * the returned tokens. Only with an unexpired access token does it read the stored rows, merge
 * them into one JSON object, encrypt it and pass it to the uploader, whose errors post further
 * one-off uploads with growing delays.
 */
package com.sydador.siteanalytics2_0

import android.os.Handler
import android.os.Looper
import com.sydador.siteanalytics2_0.data.analytics.AnalyticsManager
import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import com.sydador.siteanalytics2_0.networking.data_upload.DataUploader
import com.sydador.siteanalytics2_0.networking.data_upload.DataUploaderResult
import com.sydador.siteanalytics2_0.networking.ip_detection.IpDetectionManager
import com.sydador.siteanalytics2_0.networking.token.AccessManager
import com.sydador.siteanalytics2_0.networking.token.AccessTokenStorage
import com.sydador.siteanalytics2_0.networking.token.isExpired
import com.sydador.siteanalytics2_0.networking.token.toJsonString
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

internal class DataCollectingHelper(
    private val isDebug: Boolean,
    private val analyticsManager: AnalyticsManager,
    private val coroutineRunner: CoroutineRunner,
    private val ipDetectionManager: IpDetectionManager,
    private val accessManager: AccessManager,
    private val storage: AccessTokenStorage,
    private val apiKey: String,
    private val dataEncryptor: DataEncryptor,
    private val dataUploader: DataUploader,
    private val minInterval: Long,
    private val maxInterval: Long
) {

    companion object {
        /**
         * The counter it is checked against starts at 1, so a first failure is followed by at most
         * two retries.
         */
        private const val DATA_UPLOAD_RETRIES_MAX_NUMBER = 2
        private const val DEFAULT_IMMEDIATE_DATA_UPLOAD_MIN_INTERVAL_MILLIS = 3000L
        private const val DEFAULT_IMMEDIATE_DATA_UPLOAD_MAX_INTERVAL_MILLIS = 7000L
        const val DEFAULT_SCHEDULED_DATA_UPLOAD_MIN_INTERVAL_MINUTES = 2L // 2 minutes
        const val DEFAULT_SCHEDULED_DATA_UPLOAD_MAX_INTERVAL_MINUTES = 5L // 5 minutes
    }

    /**
     * Both upload tasks run on the main thread; the network and token work inside them is moved
     * into coroutines through coroutineRunner.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val dataUploaderResult = object : DataUploaderResult {
        override fun onSuccess(response: String) {
            if (isDebug) {
                DataCollector.log("Data upload success. Message: $response")
            }
            // A successful upload deletes the rows of the batch that was read; rows written since
            // stay for the next upload.
            analyticsManager.clearDatabase()
        }

        override fun onError(errorCode: Int?, errorMessage: String?) {
            DataCollector.log("data upload error\nmessage: $errorMessage\nerrorCode: $errorCode")
            // With the counter at 1 the retry waits 3000–7000 ms, and at 2 it waits 6000–14000 ms.
            // At 3 no retry is posted until the scheduled task or onActivityPaused sets the
            // counter back to 1.
            if (dataUploadRetriesNumber <= DATA_UPLOAD_RETRIES_MAX_NUMBER) {
                val minDelay = dataUploadRetriesNumber * DEFAULT_IMMEDIATE_DATA_UPLOAD_MIN_INTERVAL_MILLIS
                val maxDelay = dataUploadRetriesNumber * DEFAULT_IMMEDIATE_DATA_UPLOAD_MAX_INTERVAL_MILLIS
                scheduleImmediateDataUpload(minDelay, maxDelay)
                dataUploadRetriesNumber++
            }
        }
    }

    /**
     * The retry budget is reset before each scheduled upload, and the task then posts itself
     * again, so it repeats until onActivityPaused removes it.
     */
    private val dataScheduledUploadTask = Runnable {
        dataUploadRetriesNumber = 1
        uploadData()
        scheduleDelayedDataUpload()
    }

    private val dataImmediateUploadTask = Runnable {
        uploadData()
    }

    /**
     * Shared by the error callback, the scheduled task and onActivityPaused; it only takes the
     * values 1, 2 and 3.
     */
    private var dataUploadRetriesNumber = 1

    fun onActivityResumed() {
        coroutineRunner.run { scope ->
            scope.launch {
                // onActivityPaused does not cancel this coroutine, so collection is not tied to
                // the pause.
                ipDetectionManager.detectIp(this).collect { ip ->
                    analyticsManager.onIpDetected(ip)
                }
            }
        }
        scheduleImmediateDataUpload(DEFAULT_IMMEDIATE_DATA_UPLOAD_MIN_INTERVAL_MILLIS, DEFAULT_IMMEDIATE_DATA_UPLOAD_MAX_INTERVAL_MILLIS)
        scheduleDelayedDataUpload()
    }

    private fun scheduleImmediateDataUpload(minInterval: Long, maxInterval: Long) {
        // nextLong excludes the upper bound and throws unless min is below max; every caller
        // passes a max above the min.
        handler.postDelayed(dataImmediateUploadTask, ThreadLocalRandom.current().nextLong(minInterval, maxInterval))
    }

    private fun scheduleDelayedDataUpload() {
        val delay = getDataUploadInterval()
        handler.postDelayed(dataScheduledUploadTask, delay)
    }

    // Random delay in millis; configured minute bounds outside the accepted range, or a maximum not
    // above the minimum, fall back to the defaults
    private fun getDataUploadInterval(): Long {
        var intervalMinTime: Long = DEFAULT_SCHEDULED_DATA_UPLOAD_MIN_INTERVAL_MINUTES * 60 * 1000

        // The bounds are strict, so only 3 or 4 minutes are accepted. For example, minInterval 3
        // gives 180000 ms, while 2 or 5 keeps 120000 ms.
        if (minInterval > DEFAULT_SCHEDULED_DATA_UPLOAD_MIN_INTERVAL_MINUTES && minInterval < DEFAULT_SCHEDULED_DATA_UPLOAD_MAX_INTERVAL_MINUTES) {
            intervalMinTime = minInterval * 60 * 1000
        }

        var intervalMaxTime = DEFAULT_SCHEDULED_DATA_UPLOAD_MAX_INTERVAL_MINUTES * 60 * 1000

        // Example: minInterval 4 with maxInterval 3 fails the last test, because 180000 is not
        // above 240000. The range then becomes 240000 to 300000 ms.
        if (maxInterval > DEFAULT_SCHEDULED_DATA_UPLOAD_MIN_INTERVAL_MINUTES && maxInterval <= DEFAULT_SCHEDULED_DATA_UPLOAD_MAX_INTERVAL_MINUTES
            && maxInterval * 60 * 1000 > intervalMinTime) {
            intervalMaxTime = maxInterval * 60 * 1000
        }

        // The default maximum of 300000 ms is above any accepted minimum, so the range is never
        // empty.
        return ThreadLocalRandom.current().nextLong(intervalMinTime, intervalMaxTime)
    }

    fun onActivityPaused() {
        analyticsManager.onActivityPaused()

        // Removing the scheduled task ends the periodic loop, because it is only reposted from
        // inside its own run.
        handler.removeCallbacks(dataImmediateUploadTask)
        handler.removeCallbacks(dataScheduledUploadTask)

        dataUploadRetriesNumber = 1
    }

    private fun millisToReadableDate(millis: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        // Used as the batch keys at millisecond precision, so two rows with the same
        // deviceTimestamp share a key and only the later one stays in the object.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(calendar.time)
    }

    fun onPageLoadStarted(url: String?) {
        analyticsManager.onPageLoadStarted(url)
    }

    private fun uploadData() {
        coroutineRunner.run { scope ->
            scope.launch {
                // The async is awaited at once, so the launched coroutine just waits until token
                // collection ends.
                async {
                    accessManager.requestAccessToken(this, apiKey, storage).collect { tokenContainer ->
                        tokenContainer?.let {
                            // Tokens are stored before the expiry check, so an expired access
                            // token is still saved.
                            it.accessToken?.let { accessToken ->
                                storage.saveAccessToken(accessToken.toJsonString())
                            }
                            it.refreshToken?.let { refreshToken ->
                                storage.saveRefreshToken(refreshToken.toJsonString())
                            }
                            if (it.accessToken != null) {
                                // With a missing or expired access token nothing is uploaded in
                                // this pass, and no error callback runs.
                                if (!it.accessToken.isExpired()) {
                                    readDataFromDatabase { data ->
                                        dataUploader.tryToUploadData(it.accessToken.token, data, dataUploaderResult)
                                    }
                                }
                            }
                        }
                    }
                }.await()
            }
        }
    }

    private fun readDataFromDatabase(onDataReadListener: suspend (String) -> Unit) {
        analyticsManager.readAnalyticsData(object : AnalyticsManager.OnDecryptedDataReadListener {
            override fun onDecryptedDataRead(data: List<String?>) {
                // An empty read produces no upload and calls neither onSuccess nor onError.
                if (data.isNotEmpty()) {
                    try {
                        val jsonObject = JSONObject()
                        // Null rows are skipped. A malformed row, or one without deviceTimestamp,
                        // throws JSONException, which drops the whole batch.
                        data.map { if (it != null) JSONObject(it) else null
                        }. forEach { element ->
                            element?.let { jsonItem ->
                                jsonObject.put(millisToReadableDate(jsonItem.getLong("deviceTimestamp")), jsonItem)
                            }
                        }
                        // If every row was null, the object stays empty and nothing is encrypted.
                        if (jsonObject.length() > 0) {
                            encryptData(jsonObject.toString(), onDataReadListener)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun encryptData(data: String, onDataReadListener: suspend (String) -> Unit) {
        // If encrypt returns null, the batch is dropped without an upload.
        dataEncryptor.encrypt(data)?.let { encryptedData ->
            coroutineRunner.run { scope ->
                scope.launch {
                    // The listener is a suspend function and this read callback is not inside a
                    // coroutine, so a new coroutine is launched to call it.
                    onDataReadListener.invoke(encryptedData)
                }
            }
        }
    }
}
