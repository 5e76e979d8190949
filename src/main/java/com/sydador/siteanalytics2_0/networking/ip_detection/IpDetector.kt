/*
 * Fetches the IP once per collection, retrying failures with growing pauses.
 */
package com.sydador.siteanalytics2_0.networking.ip_detection

import com.sydador.siteanalytics2_0.DataCollector
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen

class IpDetector(private val ipDetectionApi: IpDetectionApi) {

    // Retries twice, waiting a second longer after each failed attempt
    fun detectIp(): Flow<String> = flow { emit(ipDetectionApi.getIp()) }
        .retryWhen { _, attempt ->
            delay(1000 * (1 + attempt))
            // attempt counts from 0, giving pauses of 1 s, 2 s, 3 s; the final failure also waits
            // before being rethrown.
            attempt < DataCollector.NUMBER_OF_RETRIES
        }
}
