/*
 * Declares the two token endpoints and builds a Retrofit client for them; both POST a JSON body
 * and return the raw response text, which callers parse themselves. The scalars converter
 * registered first lets String results pass through unchanged, while Gson serializes the request
 * objects.
 */
package com.sydador.siteanalytics2_0.networking.token

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface TokenApi {
    @Headers("Content-Type: application/json")
    @POST("/auth")
    suspend fun auth(
        @Body authRequestData: AccessManager.AuthRequestData
    ): String

    @Headers("Content-Type: application/json")
    @POST("/refresh")
    suspend fun refresh(
        @Body refreshRequestData: AccessManager.RefreshRequestData
    ): String
}

fun createTokenApi(
    baseUrl: String,
    isDebug: Boolean
): TokenApi {
    val logging = HttpLoggingInterceptor()
    // Full request and response bodies are logged only in debug builds; otherwise logging is off.
    logging.level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

    val httpClient = OkHttpClient.Builder()
        .addInterceptor(logging)
        .build()

    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TokenApi::class.java)
}
