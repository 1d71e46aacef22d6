package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeJoinDate(date: Long) {
    // Stored as given; no range or sign check is applied here.
    this[UserPreferences.KEY_JOIN_DATE] = date
}
