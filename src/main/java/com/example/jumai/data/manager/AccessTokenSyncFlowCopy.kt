package com.example.jumai.data.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Like AccessTokenSyncFlow, but upstream must already emit String? values.
 */
class AccessTokenSyncFlowCopy(private val source: Flow<Any?>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(AccessTokenPassThroughCollector(collector))
    }
}
