/*
 * Checks which requests TokenObtainerImpl makes for each state of the saved token pair, and that
 * DataEncryptor round-trips text and fails on a bad key. Each token test first saves tokens with
 * lifetimes relative to now. It then takes the first value that obtainAccessToken emits against
 * the server and inspects the result and the calls that were recorded.
 */
package com.sydador.siteanalytics2_0

import com.sydador.siteanalytics2_0.encryption.DataEncryptor
import com.sydador.siteanalytics2_0.networking.token.AccessTokenStorageImpl
import com.sydador.siteanalytics2_0.networking.token.Token
import com.sydador.siteanalytics2_0.networking.token.TokenObtainerImpl
import com.sydador.siteanalytics2_0.networking.token.createTokenApi
import com.sydador.siteanalytics2_0.networking.token.toJsonString
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : HostTest() {
    private val storage by lazy { AccessTokenStorageImpl(RuntimeEnvironment.getApplication()) }

    /**
     * A negative lifetime saves a token that has already expired: -60 gives one that expired a
     * minute ago.
     */
    private fun stored(token: String, seconds: Int) = Token(token, Date(System.currentTimeMillis() + seconds * 1000L)).toJsonString()

    private fun obtain() = runBlocking {
        TokenObtainerImpl(createTokenApi(server.url("/").toString(), false)).obtainAccessToken("api-key-1", storage).first()
    }

    @Test
    fun aValidStoredPairIsReusedWithoutARequest() {
        storage.saveAccessToken(stored("kept-access", 60))
        storage.saveRefreshToken(stored("kept-refresh", 600))
        assertEquals("kept-access", obtain()!!.accessToken!!.token)
        // A valid pair causes no request at all.
        assertTrue(calls.isEmpty())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedWithTheValidRefreshToken() {
        storage.saveAccessToken(stored("old-access", -60))
        storage.saveRefreshToken(stored("kept-refresh", 600))
        assertEquals("access-3600", obtain()!!.accessToken!!.token)
        assertEquals("kept-refresh", JSONObject(calls("/refresh").single().body).getString("refresh_token"))
    }

    @Test
    fun anExpiredOrMissingRefreshTokenAuthenticatesWithTheApiKey() {
        storage.saveAccessToken(stored("old-access", -60))
        storage.saveRefreshToken(stored("old-refresh", -60))
        assertEquals("refresh-86400", obtain()!!.refreshToken!!.token)
        // With the refresh token cleared, the obtainer must authenticate again, making two /auth
        // calls in this test and none to /refresh.
        storage.saveRefreshToken(null)
        obtain()
        assertEquals(2, calls("/auth").size)
        assertTrue(calls("/refresh").isEmpty())
    }

    @Test
    fun aResponseWithoutBothTokensGivesNull() {
        // The refresh token is left out, so the response lacks one of the two tokens.
        tokenResponse = """{"access_token": {"token": "a", "expires_in": 3600}}"""
        assertNull(obtain())
    }

    @Test
    fun encryptionRoundTripsAndFailsWithAWrongOrBadKey() {
        val encrypted = DataEncryptor(SECRET_KEY).encrypt("päge")
        assertEquals("päge", DataEncryptor(SECRET_KEY).decrypt(encrypted))
        assertNull(DataEncryptor("fedcba9876543210").decrypt(encrypted))
        // "short key" is 9 bytes, which is not a valid AES key length, so encryption gives null.
        assertNull(DataEncryptor("short key").encrypt("page"))
        assertNull(DataEncryptor(SECRET_KEY).encrypt(null))
    }
}
