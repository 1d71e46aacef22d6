package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Missing create time emits 0L, so collectors see zero rather than null before a session exists.
 */
class CreateTimeCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.KEY_SESSION_CREATE_TIME] ?: 0L)
    }
}
