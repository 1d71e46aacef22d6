package com.example.jumai.data.local

/**
 * Cold flow of the logged-in flag, one value per preferences snapshot, duplicates included.
 */
class UserPreferencesMap2(private val source: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<Boolean> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
    // Each preferences snapshot is mapped to the logged-in flag.
    source.collect(UserPreferencesMap2Collector(collector))
  }
}
