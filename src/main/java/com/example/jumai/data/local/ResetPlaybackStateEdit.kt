package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * -1 marks no current track; volumes return to full scale 1.0.
 */
internal fun MutablePreferences.resetPlaybackStateEdit() {
    this[UserPreferences.KEY_CURRENT_MUSIC_ID] = -1
    this[UserPreferences.KEY_CURRENT_EFFECT_ID] = -1
    this[UserPreferences.KEY_IS_MUSIC_PLAYING] = false
    this[UserPreferences.KEY_IS_EFFECT_PLAYING] = false
    this[UserPreferences.KEY_CURRENT_MUSIC_VOLUME] = 1.0f
    this[UserPreferences.KEY_CURRENT_EFFECT_VOLUME] = 1.0f
}
