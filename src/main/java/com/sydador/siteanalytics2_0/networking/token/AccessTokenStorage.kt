/*
 * Saves and reads back access and refresh token strings; null is allowed throughout.
 */
package com.sydador.siteanalytics2_0.networking.token

interface AccessTokenStorage {

    fun saveAccessToken(accessToken: String?)
    fun saveRefreshToken(refreshToken: String?)

    val accessTokenString: String?
    val refreshTokenString: String?
}
