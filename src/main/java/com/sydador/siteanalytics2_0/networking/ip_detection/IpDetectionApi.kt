package com.sydador.siteanalytics2_0.networking.ip_detection

import retrofit2.http.GET

interface IpDetectionApi {
    /**
     * "." resolves to the base URL itself, and the plain-text body comes back as a String.
     */
    @GET(".")
    suspend fun getIp(): String
}
