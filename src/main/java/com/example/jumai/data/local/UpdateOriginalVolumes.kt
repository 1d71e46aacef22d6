package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the volumes kept apart from the mixed-playback values.
 */
internal fun updateOriginalVolumes(musicVolume: Float, effectVolume: Float, preferences: MutablePreferences) {
    preferences[UserPreferences.KEY_SAVED_MUSIC_VOLUME] = musicVolume
    preferences[UserPreferences.KEY_SAVED_EFFECT_VOLUME] = effectVolume
}
