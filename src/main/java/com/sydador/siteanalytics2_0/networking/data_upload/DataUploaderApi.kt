/*
 * Declares the POST /process call and builds a Retrofit client for it. Gson turns the body into
 * JSON. The scalars converter is registered first, so it reads the String reply raw, and
 * DataUploader parses that reply itself.
 */
package com.sydador.siteanalytics2_0.networking.data_upload

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST

interface DataUploaderApi {

    /**
     * Because of the leading slash, the path resolves against the host root of baseUrl, and any
     * path segments in baseUrl are dropped.
     */
    @POST("/process")
    @Headers("Content-Type: application/json")
    suspend fun sendData(
        @HeaderMap headers: Map<String, String>,
        @Body data: DataUploader.Data
    ): String
}

fun createDataSenderApi(baseUrl: String, isDebug: Boolean): DataUploaderApi {

    val loggingInterceptor = HttpLoggingInterceptor()
    // BODY logs the headers and full bodies of every request and reply, including the
    // Authorization header; NONE logs nothing.
    if (isDebug) {
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
    } else {
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
    }

    val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)

    val client = builder.build()

    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DataUploaderApi::class.java)
}
