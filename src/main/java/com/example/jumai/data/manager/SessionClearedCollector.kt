package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SessionClearedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences, otherwise the cast throws.
        val p = value as Preferences
        // Both a removed key and an empty string count as a cleared session.
        collector.emit(p[SessionManager.KEY_ACCESS_TOKEN].isNullOrEmpty())
    }
}
