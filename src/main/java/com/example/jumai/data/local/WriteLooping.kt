package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeLooping(isLooping: Boolean) {
    // Overwrites any previous looping flag under this key in this edit.
    this[UserPreferences.KEY_IS_LOOPING] = isLooping
}
