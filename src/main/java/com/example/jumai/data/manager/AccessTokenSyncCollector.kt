package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AccessTokenSyncCollector(private val collector: FlowCollector<String>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences; any other value throws ClassCastException.
        val p = value as Preferences
        // Missing token becomes "", so collectors never see null.
        collector.emit(p[SessionManager.KEY_ACCESS_TOKEN] ?: "")
    }
}
