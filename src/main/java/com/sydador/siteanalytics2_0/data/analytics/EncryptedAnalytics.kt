package com.sydador.siteanalytics2_0.data.analytics

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "analytics_data")
data class EncryptedAnalytics (
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val encryptedData: String,
)
