package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Clears every preference key, not only login-related ones.
 */
private val logoutEdit: suspend (MutablePreferences) -> Unit = {
    it.clear()
}
