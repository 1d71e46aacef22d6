package com.example.jumai.data.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the raw access token, keeping null when it is absent.
 */
class SpecialAccessTokenFlow(private val source: Flow<Any?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SpecialAccessTokenCollector(collector))
    }
}
