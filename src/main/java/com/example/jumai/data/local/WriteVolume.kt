package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeVolume(volume: Float) {
    // Clamped to 0..1, so 1.5 stores 1.0 and -0.2 stores 0.0.
    this[UserPreferences.KEY_VOLUME] = volume.coerceIn(0f, 1f)
}
