package com.example.jumai.data.local

import com.example.jumai.data.model.AudioPlaylist
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps each preferences snapshot to the single current playlist, always emitting a non-null value.
 */
class UserPreferencesFlowMap12(
    private val upstream: Flow<Preferences>
) : Flow<AudioPlaylist> {
    override suspend fun collect(collector: FlowCollector<AudioPlaylist>) {
        upstream.collect(UserPreferencesFlowMap12Collector(collector))
    }
}
