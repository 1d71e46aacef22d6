package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the access token expiry time, 0 if none is stored. */
class SessionManagerSpecialInlinedMap2Collector(private val `$this_unsafeFlow`: FlowCollector<Long>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        // The cast throws ClassCastException if anything other than Preferences arrives, although
        // the parameter is typed Any?.
        val it: Preferences = `value` as Preferences
        val value: Long
        val expiresAt: Long? = `it`.get<Long>(SessionManager.KEY_TOKEN_EXPIRES_AT)
        // A missing key becomes 0L, so callers cannot tell "never stored" from an expiry at the
        // epoch.
        `value` = if (expiresAt != null) expiresAt else 0L
        `$this_unsafeFlow`.emit(`value`)
    }
}
