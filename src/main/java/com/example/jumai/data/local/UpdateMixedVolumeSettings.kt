package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Sets the volumes used while music and effects mix, leaving the saved volumes untouched.
 */
internal fun updateMixedVolumeSettings(musicVolume: Float, effectVolume: Float, preferences: MutablePreferences) {
    preferences[UserPreferences.KEY_MUSIC_VOLUME_WHEN_MIXED] = musicVolume
    preferences[UserPreferences.KEY_EFFECT_VOLUME_WHEN_MIXED] = effectVolume
}
