package com.example.jumai.data.local

/**
 * Cold flow of the join date in epoch milliseconds, one value per snapshot.
 */
class UserPreferencesMap3(private val source: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<Long> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long>) {
    // Each preferences snapshot is mapped to the join date.
    source.collect(UserPreferencesMap3Collector(collector))
  }
}
