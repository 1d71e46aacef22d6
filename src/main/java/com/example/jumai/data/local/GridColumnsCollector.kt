package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GridColumnsCollector(private val unsafeFlow: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no column count stored yet, five columns are emitted.
        val columns = value[UserPreferences.KEY_FAVORITES_GRID_COLUMNS] ?: 5
        unsafeFlow.emit(columns)
    }

}
