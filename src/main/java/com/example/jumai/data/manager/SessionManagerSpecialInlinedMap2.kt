package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a preferences flow and emits one Long per upstream emission; it adds no buffering or
 * deduplication.
 */
public class SessionManagerSpecialInlinedMap2(
    private val `$this_unsafeFlow`: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Each collect call builds a fresh collector, so every subscriber re-reads upstream
        // independently.
        `$this_unsafeFlow`.collect(SessionManagerSpecialInlinedMap2Collector(collector))
    }
}
