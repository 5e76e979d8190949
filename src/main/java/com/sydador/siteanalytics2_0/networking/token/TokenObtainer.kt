/*
 * Contract for producing access and refresh tokens from an API key and stored tokens.
 */
package com.sydador.siteanalytics2_0.networking.token

import kotlinx.coroutines.flow.Flow

interface TokenObtainer {

    fun obtainAccessToken(
        apiKey: String,
        storage: AccessTokenStorage
    ): Flow<AccessManager.TokensContainer?>
}
