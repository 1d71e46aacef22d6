package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SessionManagerSpecialInlinedMap5(
    private val `$this_unsafeFlow`: Flow<Preferences>,
) : Flow<String?> {
    /**
     * Each collect call builds a fresh collector, so every subscriber re-reads upstream
     * independently.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        `$this_unsafeFlow`.collect(SessionManagerSpecialInlinedMap5Collector(collector))
    }
}
