package com.example.jumai.data.manager

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores the latest cleared flag; each emission overwrites the previous one.
 */
private class SessionClearedResultCollector(
    private val result: Ref.BooleanRef
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        result.element = value
    }
}
