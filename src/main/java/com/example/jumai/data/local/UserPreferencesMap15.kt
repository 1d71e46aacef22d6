package com.example.jumai.data.local

/**
 * Cold flow emitting one audio settings object per preferences snapshot; collection lasts as long
 * as the source does.
 */
class UserPreferencesMap15(private val source: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<com.example.jumai.data.model.AudioSettings> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.example.jumai.data.model.AudioSettings>) {
    // Each preferences snapshot is mapped to the audio settings.
    source.collect(UserPreferencesMap15Collector(collector))
  }
}
