package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeLoggedIn(isLoggedIn: Boolean) {
    // Overwrites any previous value under this key in the same edit.
    this[UserPreferences.KEY_IS_LOGGED_IN] = isLoggedIn
}
