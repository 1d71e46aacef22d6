package com.example.jumai.data.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true whenever the access token is missing or empty.
 */
class SessionClearedFlow(private val source: Flow<Any?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SessionClearedCollector(collector))
    }
}
