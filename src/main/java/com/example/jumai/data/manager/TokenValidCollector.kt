package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenValidCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Absent expiry keys read as 0L, which is always in the past, so no tokens means invalid.
        val expiresAt = value[SessionManager.KEY_TOKEN_EXPIRES_AT] ?: 0L
        val refreshExpiresAt = value[SessionManager.KEY_REFRESH_TOKEN_EXPIRES_AT] ?: 0L
        // Read per emission, e.g. expiresAt 1000 and now 1500 is invalid unless refreshExpiresAt
        // exceeds 1500.
        val now = System.currentTimeMillis()
        // 访问令牌或刷新令牌任一未过期即视为有效
        collector.emit(now < expiresAt || now < refreshExpiresAt)
    }
}
