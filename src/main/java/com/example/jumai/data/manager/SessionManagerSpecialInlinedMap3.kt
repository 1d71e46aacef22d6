package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a preferences flow and emits one Boolean per upstream emission; the clock is read only on
 * emission.
 */
public class SessionManagerSpecialInlinedMap3(
    private val `$this_unsafeFlow`: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        `$this_unsafeFlow`.collect(SessionManagerSpecialInlinedMap3Collector(collector))
    }
}
