/*
 * Shares the detector's IP flow in the caller's scope and logs its failures.
 */
package com.sydador.siteanalytics2_0.networking.ip_detection

import com.sydador.siteanalytics2_0.DataCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.shareIn

class IpDetectionManager(private val ipDetector: IpDetector) {

    fun detectIp(coroutineScope: CoroutineScope): Flow<String> {
        // onCompletion logs failures, cancellation included, before catch swallows them, so
        // collectors get no exception. Upstream runs from the first collector until five seconds
        // after the last leaves, and nothing is replayed.
        return ipDetector.detectIp()
            .onCompletion {
                if (it != null) {
                    DataCollector.log("An IP detection error: ${it.message}")
                }
            }
            .catch {
                DataCollector.log("An exception occurred during fetching an IP address ${it.message}")
            }
            .cancellable()
            .shareIn(
                coroutineScope,
                SharingStarted.WhileSubscribed(5000L)
            )
    }
}
