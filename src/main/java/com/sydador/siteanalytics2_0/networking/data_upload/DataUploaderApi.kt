package com.sydador.siteanalytics2_0.networking.data_upload

import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST

interface DataUploaderApi {

    /**
     * The leading "/" resolves against the host root, dropping any path in the base URL.
     */
    @POST("/process")
    @Headers("Content-Type: application/json")
    suspend fun sendData(
        @HeaderMap headers: Map<String, String>,
        @Body data: DataUploader.Data
    ): String
}
