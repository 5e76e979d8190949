/*
 * Sends one already-encoded payload to the upload endpoint and reports the outcome through a
 * callback. tryToUploadData wraps the string in Data, which Gson writes as {"eventType": ...,
 * "request": {"enRequest": ...}}, adds bearer auth and calls sendData. The reply's "message" field
 * goes to onSuccess, and failures go to onError.
 */
package com.sydador.siteanalytics2_0.networking.data_upload

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

class DataUploader(private val eventType: String, private val dataUploaderApi: DataUploaderApi) {

    companion object {
        private const val KEY_REQUEST = "request"
        private const val KEY_ENCODED_REQUEST = "enRequest"
        private const val KEY_EVENT_TYPE = "eventType"
    }

    data class EncryptedData(
        @SerializedName(KEY_ENCODED_REQUEST) val encodedRequest: String
    )

    data class Data(
        @SerializedName(KEY_EVENT_TYPE) val eventType: String,
        @SerializedName(KEY_REQUEST) val encryptedData: EncryptedData
    )

    suspend fun tryToUploadData(
        accessToken: String,
        data: String,
        result: DataUploaderResult
    ) {
        val finalData = Data(eventType, EncryptedData(data))

        val headers = HashMap<String, String>()
        headers["accept"] = "application/json"
        headers["Authorization"] = "Bearer $accessToken"

        try {
            val response = dataUploaderApi.sendData(headers, finalData)
            // If the reply is not JSON or has no message field, JSONException is thrown and
            // handled by the generic branch below, which passes no code.
            result.onSuccess(JSONObject(response).getString("message"))

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is HttpException) {
                result.onError(e.code(), e.message)
            } else {
                result.onError(errorMessage = e.message)
            }
        }
    }
}
