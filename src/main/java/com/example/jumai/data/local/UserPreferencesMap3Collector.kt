package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Forwards the stored join date for every preferences snapshot.
 */
class UserPreferencesMap3Collector(private val collector: kotlinx.coroutines.flow.FlowCollector<Long>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Without a stored join date the current time is used.
    return@emit collector.emit(value[UserPreferences.KEY_JOIN_DATE] ?: System.currentTimeMillis())
  }
}
