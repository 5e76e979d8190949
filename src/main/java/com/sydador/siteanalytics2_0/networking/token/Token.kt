/*
 * Pairs a token string with the moment it stops being valid.
 */
package com.sydador.siteanalytics2_0.networking.token

import java.util.Date

data class Token(
    val token: String,
    val expiresIn: Date,
)
