/*
 * Converts tokens between JSON forms and checks their expiry. Server JSON carries expires_in as a
 * number of seconds, while the stored JSON written by toJsonString and read back by
 * tokenFromJsonString holds a formatted date string, so the two readers are not interchangeable.
 * Every converter prints and swallows parse errors, returning null.
 */
package com.sydador.siteanalytics2_0.networking.token

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

private const val KEY_TOKEN = "token"
private const val KEY_EXPIRES_IN = "expires_in"

fun fromJSONObject(
    jsonObject: JSONObject?
): Token? {
    return jsonObject?.run {
        try {
            val calendar = Calendar.getInstance()
            // Sets the current time's second field rather than adding to it; the lenient Calendar
            // rolls overflow forward, so at 10:00:30 an expires_in of 3600 gives 11:00:00.
            calendar[Calendar.SECOND] = getInt(KEY_EXPIRES_IN)

            Token(
                token = getString(KEY_TOKEN),
                expiresIn = calendar.time
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}

fun Token.toJsonString(): String? {
    return try {
        val obj = JSONObject()
        obj.put(KEY_TOKEN, token)
        obj.put(KEY_EXPIRES_IN, SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(expiresIn))

        return obj.toString()
    } catch (e: JSONException) {
        e.printStackTrace()
        null
    }
}

fun tokenFromJsonString(
    json: String?
): Token? {
    return json?.run {
        try {
            val obj = JSONObject(json)

            Token(
                token = obj.getString(KEY_TOKEN),
                expiresIn = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).parse(obj.getString(KEY_EXPIRES_IN))
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
    }
}

fun Token.isExpired(): Boolean {
    val currentTime = Calendar.getInstance()
    val tokenTime = Calendar.getInstance()
    tokenTime.time = expiresIn

    // Equal times count as not expired.
    return currentTime.after(tokenTime)
}
