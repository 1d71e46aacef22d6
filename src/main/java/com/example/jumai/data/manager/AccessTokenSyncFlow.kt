package com.example.jumai.data.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences snapshot to the stored access token, empty string when absent.
 */
class AccessTokenSyncFlow(private val source: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AccessTokenSyncCollector(collector))
    }
}
