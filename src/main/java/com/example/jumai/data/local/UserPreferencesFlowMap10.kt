package com.example.jumai.data.local

import com.example.jumai.data.model.CustomCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps each stored preferences snapshot to the custom category list, emitting one list per
 * upstream emission.
 */
class UserPreferencesFlowMap10(
    private val upstream: Flow<Preferences>
) : Flow<List<CustomCategory>> {
    override suspend fun collect(collector: FlowCollector<List<CustomCategory>>) {
        upstream.collect(UserPreferencesFlowMap10Collector(collector))
    }
}
