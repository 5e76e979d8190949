package com.sydador.siteanalytics2_0.networking.token

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface TokenApi {
    /**
     * Each method returns the raw response body, which the caller parses into tokens.
     */
    @Headers("Content-Type: application/json")
    @POST("/auth")
    suspend fun auth(
        @Body authRequestData: AccessManager.AuthRequestData
    ): String

    /**
     * The server answers with the same token pair as auth.
     */
    @Headers("Content-Type: application/json")
    @POST("/refresh")
    suspend fun refresh(
        @Body refreshRequestData: AccessManager.RefreshRequestData
    ): String
}
