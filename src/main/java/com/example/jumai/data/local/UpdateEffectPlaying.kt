package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun updateEffectPlaying(isPlaying: Boolean, audioId: Int, preferences: MutablePreferences) {
    preferences[UserPreferences.KEY_IS_EFFECT_PLAYING] = isPlaying
    // An id of -1 updates only the playing flag and keeps the last stored effect id.
    if (audioId != -1) preferences[UserPreferences.KEY_CURRENT_EFFECT_ID] = audioId
}
