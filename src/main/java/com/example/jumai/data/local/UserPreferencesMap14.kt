package com.example.jumai.data.local

/**
 * Cold flow: nothing is read until collected, and each collector starts its own collection of the
 * preferences source.
 */
class UserPreferencesMap14(private val source: kotlinx.coroutines.flow.Flow<androidx.datastore.preferences.core.Preferences>) : kotlinx.coroutines.flow.Flow<List<com.example.jumai.data.model.AudioPlaylist>> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<com.example.jumai.data.model.AudioPlaylist>>) {
    // Each preferences snapshot is mapped to the stored audio playlists.
    source.collect(UserPreferencesMap14Collector(collector))
  }
}
