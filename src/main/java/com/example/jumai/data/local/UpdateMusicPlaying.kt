package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateMusicPlaying(isPlaying: Boolean, audioId: Int, preferences: MutablePreferences) {
    preferences[UserPreferences.KEY_IS_MUSIC_PLAYING] = isPlaying
    // An id of -1 updates only the playing flag and keeps the last stored music id.
    if (audioId != -1) preferences[UserPreferences.KEY_CURRENT_MUSIC_ID] = audioId
}
