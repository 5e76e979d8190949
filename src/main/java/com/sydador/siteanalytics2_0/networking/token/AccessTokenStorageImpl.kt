/*
 * Keeps both tokens in an app-private SharedPreferences file under fixed keys, reading them fresh
 * on each property access.
 */
package com.sydador.siteanalytics2_0.networking.token

import android.content.Context
import android.content.SharedPreferences

internal class AccessTokenStorageImpl(context: Context) : AccessTokenStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)

    /**
     * apply updates memory at once and disk in the background, so a following read sees the value;
     * saving null removes the key, and the getter then gives null.
     */
    override fun saveAccessToken(accessToken: String?) = prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply()

    override fun saveRefreshToken(refreshToken: String?) = prefs.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply()

    override val accessTokenString: String?
        get() = prefs.getString(KEY_ACCESS_TOKEN, null)


    override val refreshTokenString: String?
        get() = prefs.getString(KEY_REFRESH_TOKEN, null)


    companion object {
        const val PREFERENCE_FILE_KEY = "com.sydador.analytics.PREFERENCE_FILE_KEY"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
