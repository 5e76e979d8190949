/*
 * Shares the token obtainer's flow in the caller's scope with failure logging, and defines the
 * JSON bodies for key and refresh requests plus the container of tokens the flow emits.
 */
package com.sydador.siteanalytics2_0.networking.token

import com.google.gson.annotations.SerializedName
import com.sydador.siteanalytics2_0.DataCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn

class AccessManager(private val tokenObtainer: TokenObtainer) {

    /**
     * The storage is handed to the obtainer; failures are logged and swallowed, and later
     * collectors get no replay.
     */
    fun requestAccessToken(coroutineScope: CoroutineScope, apiKey: String, storage: AccessTokenStorage): Flow<TokensContainer?> {
        return tokenObtainer.obtainAccessToken(apiKey, storage)
            .onCompletion {
                if (it != null) {
                    DataCollector.log("Token request error: ${it.message}")
                }
            }
            .catch {
                DataCollector.log("An exception occurred during fetching an access token ${it.message}")
            }
            .shareIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(5000L)
            )
    }

    /**
     * Gson writes this as a JSON object keyed api_key.
     */
    data class AuthRequestData(
        @SerializedName("api_key")
        val apiKey: String
    )

    data class RefreshRequestData(
        @SerializedName("refresh_token")
        val refreshToken: String
    )

    data class TokensContainer(
        val accessToken: Token?,
        val refreshToken: Token?
    ) {
        /**
         * A null token prints as the word null.
         */
        override fun toString(): String {
            return "accessToken:\n${accessToken}\nrefreshToken\n${refreshToken}"
        }
    }
}
