package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenCollector(private val collector: FlowCollector<Pair<Boolean, String?>>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val p = value as Preferences
        val expiresAt = p[SessionManager.KEY_TOKEN_EXPIRES_AT]
        // Refresh starts one buffer early, e.g. expiry 100000 with buffer 60000 triggers from
        // 40000.
        val shouldRefresh = if (expiresAt != null) {
            val now = System.currentTimeMillis()
            now >= expiresAt - SessionManager.TOKEN_REFRESH_BUFFER_MILLIS
        } else {
            false
        }
        // Without a stored expiry the pair is (false, null) even if a refresh token exists.
        collector.emit(shouldRefresh to (if (expiresAt != null) p[SessionManager.KEY_REFRESH_TOKEN] else null))
    }
}
