package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts a preferences stream into a stream of Int sets; SpecialMapCollector does the mapping per
 * emitted Preferences.
 */
class SpecialMappedFlow(private val upstream: Flow<Preferences>) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        upstream.collect(SpecialMapCollector(collector))
    }
}
