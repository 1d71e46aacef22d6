package com.example.jumai.data.manager

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps only the last emitted token; earlier values are overwritten.
 */
private class AccessTokenSyncResultCollector(
    private val result: Ref.ObjectRef<String?>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        result.element = value
    }
}
