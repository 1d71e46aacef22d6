package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits for every snapshot even when the flag did not change.
 */
class UserPreferencesMap2Collector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Not logged in unless the flag is stored.
    return@emit collector.emit(value[UserPreferences.KEY_IS_LOGGED_IN] ?: false)
  }
}
