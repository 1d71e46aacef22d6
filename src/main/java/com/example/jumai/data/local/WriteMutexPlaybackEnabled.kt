package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeMutexPlaybackEnabled(enabled: Boolean) {
    // Stores the flag as given, replacing any earlier value for this key.
    this[UserPreferences.KEY_MUTEX_PLAYBACK_ENABLED] = enabled
}
