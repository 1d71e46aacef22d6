package com.example.jumai.data.manager

import kotlinx.coroutines.flow.FlowCollector

// Forwards each upstream token value unchanged
class AccessTokenPassThroughCollector(private val collector: FlowCollector<String?>) : FlowCollector<Any?> {
    /**
     * Cast fails with ClassCastException if upstream emits anything but a String or null.
     */
    override suspend fun emit(value: Any?) {
        collector.emit(value as String?)
    }
}
