/*
 * Declares the Room database that stores EncryptedAnalytics in analytics.db and hands out one
 * shared instance through getInstance, whose DAO is what DatabaseManager uses.
 */
package com.sydador.siteanalytics2_0.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.sydador.siteanalytics2_0.data.analytics.EncryptedAnalytics

@Database(entities = [EncryptedAnalytics::class], version = 1, exportSchema = false)
abstract class AnalyticsDatabase : RoomDatabase() {

    abstract fun dao() : AnalyticsDao

    companion object{
        /**
         * Cached database, set on the first getInstance call and returned on later calls.
         */
        private var INSTANCE: AnalyticsDatabase? = null

        fun getInstance(context: Context): AnalyticsDatabase {
            if (INSTANCE == null) {
                synchronized(AnalyticsDatabase::class) {
                    INSTANCE = buildRoomDb(context)
                }
            }
            // The !! holds because the branch above assigns a built database whenever the field
            // was null.
            return INSTANCE!!
        }

        private fun buildRoomDb(context: Context): AnalyticsDatabase {
            // Using applicationContext means the cached singleton holds no passed-in Activity;
            // schema version is 1 with export turned off.
            return Room.databaseBuilder(
                context.applicationContext,
                   AnalyticsDatabase::class.java,
                "analytics.db"
            ).build()
        }
    }
}
