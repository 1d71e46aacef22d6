package com.example.jumai.data.local

/**
 * Cold flow emitting one playback state per preferences snapshot; each collector collects the
 * source separately.
 */
class UserPreferencesMap16(private val source: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<com.example.jumai.data.model.PlaybackState> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.example.jumai.data.model.PlaybackState>) {
    // Each preferences snapshot is mapped to the playback state.
    source.collect(UserPreferencesMap16Collector(collector))
  }
}
