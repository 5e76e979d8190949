/*
 * Owns a main-thread coroutine scope that lives from onCreated to onDestroyed and launches blocks
 * into it. onCreated must run before run, or the lateinit scope throws; after onDestroyed, new
 * launches are cancelled at once.
 */
package com.sydador.siteanalytics2_0

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

abstract class CoroutineScopeOwner : CoroutineRunner {
    private lateinit var coroutineScope: CoroutineScope
    private val exceptionsHandler = object : CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            DataCollector.log("An exception occurred $exception")
        }
    }

    protected fun onCreated() {
        // SupervisorJob keeps one failed launch from cancelling the scope and its other launches.
        coroutineScope =
            CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    protected fun onDestroyed() {
        if (::coroutineScope.isInitialized
            && coroutineScope.isActive
        ) {
            coroutineScope.cancel()
        }
    }

    override fun run(block: (CoroutineScope) -> Unit) {
        coroutineScope.launch(exceptionsHandler) {
            // The block receives the supervisor scope, so coroutines it starts fail independently
            // and their errors reach the logging handler.
            supervisorScope { block(this) }
        }
    }
}
