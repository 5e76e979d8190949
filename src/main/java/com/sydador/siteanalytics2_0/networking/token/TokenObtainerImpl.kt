/*
 * Produces a token pair as a single-value flow: stored tokens are reused when both are unexpired,
 * otherwise the server is asked for a new pair and its JSON reply is parsed. Nothing is written
 * back to storage here. A thrown network error reruns the whole block, rereading storage, after a
 * delay.
 */
package com.sydador.siteanalytics2_0.networking.token

import com.sydador.siteanalytics2_0.DataCollector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import org.json.JSONException
import org.json.JSONObject

class TokenObtainerImpl(
    private val tokenApi: TokenApi
) : TokenObtainer {

    override fun obtainAccessToken(
        apiKey: String,
        storage: AccessTokenStorage
    ): Flow<AccessManager.TokensContainer?> = flow {
        var accessToken: Token? = tokenFromJsonString(storage.accessTokenString)
        var refreshToken: Token? = tokenFromJsonString(storage.refreshTokenString)

        if (isTokenOk(accessToken) && isTokenOk(refreshToken)) {
            emit(
                AccessManager.TokensContainer(
                    accessToken = accessToken!!,
                    refreshToken = refreshToken!!
                )
            )
            return@flow
        }

        // A bad refresh token forces a full login with the API key; the refresh endpoint is used
        // only when the refresh token is valid but the access token is missing or expired.
        val response =
            if (!isTokenOk(refreshToken)) {
                tokenApi.auth(AccessManager.AuthRequestData(apiKey))
            } else {
                tokenApi.refresh(AccessManager.RefreshRequestData(refreshToken!!.token))
            }

        emit(parseAccessTokenResponse(response))
    }.retryWhen { _, attempt ->
        // Growing delay between attempts, at most three attempts in total
        delay(1000 * (attempt + 1))

        // attempt starts at 0, so the waits are 1, 2, 3 seconds; the delay also runs before the
        // final failure is rethrown.
        attempt < DataCollector.NUMBER_OF_RETRIES
    }

    private fun isTokenOk(
        token: Token?
    ): Boolean {
        return token != null && !token.isExpired()
    }

    private fun parseAccessTokenResponse(
        json: String
    ): AccessManager.TokensContainer? {
        // A malformed reply or a token missing a field yields null, which is emitted and not
        // retried.
        try {
            val obj = JSONObject(json)
            val accessTokenJson = obj.getJSONObject("access_token")
            val refreshTokenJson = obj.getJSONObject("refresh_token")

            val accessToken = fromJSONObject(accessTokenJson)
            val refreshToken = fromJSONObject(refreshTokenJson)

            return if (accessToken != null && refreshToken != null) {
                AccessManager.TokensContainer(
                    accessToken = accessToken,
                    refreshToken = refreshToken
                )
            } else {
                null
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }
}
