package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpecialAccessTokenCollector(private val collector: FlowCollector<String?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val p = value as Preferences
        // Unlike AccessTokenSyncCollector, no "" substitution: absence stays null.
        collector.emit(p[SessionManager.KEY_ACCESS_TOKEN])
    }
}
