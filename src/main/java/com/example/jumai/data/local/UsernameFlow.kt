package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    /**
     * Emits once per upstream preferences value, even when the username itself is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { preferences ->
            collector.emit(preferences[UserPreferences.KEY_USERNAME] ?: "")
        }
    }
}
