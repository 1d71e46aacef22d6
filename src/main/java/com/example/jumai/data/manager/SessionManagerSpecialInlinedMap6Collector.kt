package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the refresh token expiry time, 0 if none is stored. */
class SessionManagerSpecialInlinedMap6Collector(private val `$this_unsafeFlow`: FlowCollector<Long>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        val it: Preferences = `value` as Preferences
        val value: Long
        val expiresAt: Long? = `it`.get<Long>(SessionManager.KEY_REFRESH_TOKEN_EXPIRES_AT)
        // A missing key becomes 0L, the same fallback as the access token expiry mapping.
        `value` = if (expiresAt != null) expiresAt else 0L
        `$this_unsafeFlow`.emit(`value`)
    }
}
