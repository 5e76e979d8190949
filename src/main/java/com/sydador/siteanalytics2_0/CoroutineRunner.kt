/*
 * Declares the single entry point through which coroutine work is launched.
 */
package com.sydador.siteanalytics2_0

import kotlinx.coroutines.CoroutineScope

interface CoroutineRunner {
    fun run(block: (CoroutineScope) -> Unit)
}
