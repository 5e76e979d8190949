/*
 * Wraps AnalyticsDao so callers can save, read and delete analytics without suspending, by
 * launching each DAO call in a coroutine on the scope that coroutineRunner.run supplies. Reads
 * come back through OnEncryptedDataReadListener rather than a return value. Each call launches its
 * own coroutine, so nothing here orders a save, read and delete relative to each other.
 */
package com.sydador.siteanalytics2_0.db

import com.sydador.siteanalytics2_0.CoroutineRunner
import com.sydador.siteanalytics2_0.data.analytics.EncryptedAnalytics
import kotlinx.coroutines.launch

class DatabaseManager(
    private val analyticsDao: AnalyticsDao,
    private val coroutineRunner: CoroutineRunner
) {

    fun saveData(encryptedAnalytics: EncryptedAnalytics){
        coroutineRunner.run { scope ->
            scope.launch {
                analyticsDao.insert(encryptedAnalytics)
            }
        }
    }

    fun getData(onDataReadListener : OnEncryptedDataReadListener){
        coroutineRunner.run { scope ->
            scope.launch {
                // The listener runs inside the coroutine with the whole table as a list; an empty
                // table yields an empty list.
                onDataReadListener.onDataRead(analyticsDao.getEncryptedData())
            }
        }
    }

    /**
     * Deletes the rows up to lastReadId; returns before the delete has run.
     */
    fun clearDatabase(lastReadId: Long){
        coroutineRunner.run { scope ->
            scope.launch {
                // Uses the DAO's deleteUpTo rather than its clearDatabase, so rows with ids above
                // lastReadId are kept.
                analyticsDao.deleteUpTo(lastReadId)
            }
        }
    }

    interface OnEncryptedDataReadListener {

        fun onDataRead(encryptedAnalytics: List<EncryptedAnalytics>)

    }
}
