package com.example.jumai.data.local

import com.example.jumai.data.model.FavoriteItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Maps preferences snapshots to favorites; the UserPreferences reference is needed for migrating
 * older favorite storage.
 */
class UserPreferencesFlowMap11(
    private val upstream: Flow<Preferences>,
    private val userPreferences: UserPreferences
) : Flow<List<FavoriteItem>> {
    override suspend fun collect(collector: FlowCollector<List<FavoriteItem>>) {
        upstream.collect(UserPreferencesFlowMap11Collector(collector, userPreferences))
    }
}
