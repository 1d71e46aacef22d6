package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeUsername(username: String) {
    // Any string is stored, including empty; no trimming or validation happens.
    this[UserPreferences.KEY_USERNAME] = username
}
