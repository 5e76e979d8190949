/*
 * Room data access for the analytics_data table of EncryptedAnalytics rows: insert one row, read
 * every row, wipe the table, or delete by id.
 */
package com.sydador.siteanalytics2_0.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.sydador.siteanalytics2_0.data.analytics.EncryptedAnalytics

@Dao
interface AnalyticsDao {

    @Insert
    suspend fun insert(encryptedAnalytics: EncryptedAnalytics)

    @Query("SELECT * FROM analytics_data")
    suspend fun getEncryptedData() : List<EncryptedAnalytics>

    @Query("DELETE FROM analytics_data")
    suspend fun clearDatabase()

    /**
     * The bound is inclusive: with lastId 10, rows 1 to 10 are removed and row 11 stays.
     */
    @Query("DELETE FROM analytics_data WHERE id <= :lastId")
    suspend fun deleteUpTo(lastId: Long)
}
