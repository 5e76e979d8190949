/*
 * Builds the Retrofit client for a service that returns the caller's IP as plain text; the debug
 * flag turns OkHttp body logging on or off, and a system property, when set, overrides the base
 * URL.
 */
package com.sydador.siteanalytics2_0.networking.ip_detection

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET

interface IpDetectionApi {
    @GET(".")
    suspend fun getIp(): String
}

/**
 * Keep the trailing slash so "." resolves to this URL. The system property
 * siteanalytics.ipServiceUrl replaces it, for instance with a stand-in on this machine.
 */
private const val BASE_URL = "https://checkip.amazonaws.com/"

internal fun createIpDetectionApi(isDebug: Boolean): IpDetectionApi {
    val httpLoggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (isDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    val okhttpClient = OkHttpClient.Builder()
        .addInterceptor(httpLoggingInterceptor)
        .build()

    // Scalars is registered before Gson so the String result of getIp is taken as raw text;
    // Retrofit uses the first converter that accepts a type.
    val retrofit: Retrofit =
        Retrofit.Builder().baseUrl(System.getProperty("siteanalytics.ipServiceUrl", BASE_URL)).client(okhttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create()).build()

    return retrofit.create(IpDetectionApi::class.java)
}
