package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one Boolean per preferences change; expiry alone triggers no new emission.
 */
public class SessionManagerSpecialInlinedMap7(
    private val `$this_unsafeFlow`: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        `$this_unsafeFlow`.collect(SessionManagerSpecialInlinedMap7Collector(collector))
    }
}
