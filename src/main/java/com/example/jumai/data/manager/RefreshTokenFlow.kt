package com.example.jumai.data.manager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits whether to refresh, paired with the refresh token when an expiry is stored.
 */
class RefreshTokenFlow(private val source: Flow<Any?>) : Flow<Pair<Boolean, String?>> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, String?>>) {
        source.collect(RefreshTokenCollector(collector))
    }
}
