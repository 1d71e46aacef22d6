package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing count starts at 0, so the first play stores 1.
 */
val incrementPlayCount: suspend (MutablePreferences) -> Unit = {
    val current = it[UserPreferences.KEY_PLAY_COUNT] ?: 0
    it[UserPreferences.KEY_PLAY_COUNT] = current + 1
}
