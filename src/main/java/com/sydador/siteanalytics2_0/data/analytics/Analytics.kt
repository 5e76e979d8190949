/*
 * Holds the data for one page visit and turns it into a JSON object. AnalyticsManager builds one
 * record per page load, updates it by copying, and serializes it before encrypting it.
 */
package com.sydador.siteanalytics2_0.data.analytics

import org.json.JSONException
import org.json.JSONObject

data class Analytics(
    var id: Long = 0,
    val fileDate: String = "",
    val deviceTimestamp: Long = 0,
    val userId: String = "",
    val ip: String = "",
    val referrerUrl: String = "",
    val targetUrl: String = "",
    val timeOnPage: Long = 0,
    val sessionId: String = "",
    val country: String = "",
    val city: String = "",
    val zip: String = ""
) {
    /**
     * Only the seven fields set during page tracking are checked against their defaults. id,
     * sessionId, country, city and zip are ignored, so a record with only a city set still counts
     * as empty.
     */
    fun isEmpty(): Boolean
    {
        return  fileDate.isEmpty() &&
                deviceTimestamp == 0L &&
                userId.isEmpty() &&
                ip.isEmpty() &&
                referrerUrl.isEmpty() &&
                targetUrl.isEmpty() &&
                timeOnPage == 0L }

    /**
     * Writes ten fields under the companion's keys and leaves out id and sessionId. If JSONObject
     * rejects a value, the method returns null instead of throwing, and the manager then skips
     * saving the record.
     */
    fun toJson(): JSONObject?
    {
        try {
            val jsonObj = JSONObject()
            jsonObj.put(KEY_USER_ID, userId)
            jsonObj.put(KEY_FILE_DATE, fileDate)
            jsonObj.put(KEY_TARGET_URL, targetUrl)
            jsonObj.put(KEY_REFERRER_URL, referrerUrl)
            jsonObj.put(KEY_IP, ip)
            jsonObj.put(KEY_DEVICE_TIMESTAMP, deviceTimestamp)
            jsonObj.put(KEY_TIME_ON_PAGE, timeOnPage)
            jsonObj.put(KEY_COUNTRY, country)
            jsonObj.put(KEY_CITY, city)
            jsonObj.put(KEY_ZIP, zip)

            return jsonObj
        } catch (ex: JSONException) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * toJson uses these keys, so renaming one changes the field names in every record encrypted
     * after the change.
     */
    companion object
    {
        private const val KEY_USER_ID = "userId"
        private const val KEY_FILE_DATE = "fileDate"
        private const val KEY_TARGET_URL = "targetUrl"
        private const val KEY_REFERRER_URL = "referrerUrl"
        private const val KEY_IP = "ip"
        private const val KEY_DEVICE_TIMESTAMP = "deviceTimestamp"
        private const val KEY_TIME_ON_PAGE = "timeOnPage"
        private const val KEY_COUNTRY = "country"
        private const val KEY_CITY = "city"
        private const val KEY_ZIP = "zip"
    }
}
