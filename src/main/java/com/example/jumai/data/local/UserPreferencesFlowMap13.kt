package com.example.jumai.data.local

import com.example.jumai.data.model.PlaylistGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps each preferences snapshot to the list of playlist groups, emitting one list per upstream
 * emission.
 */
class UserPreferencesFlowMap13(
    private val upstream: Flow<Preferences>
) : Flow<List<PlaylistGroup>> {
    override suspend fun collect(collector: FlowCollector<List<PlaylistGroup>>) {
        upstream.collect(UserPreferencesFlowMap13Collector(collector))
    }
}
