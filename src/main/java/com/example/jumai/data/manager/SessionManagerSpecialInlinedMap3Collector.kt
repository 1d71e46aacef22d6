package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits true while the access token is still valid outside the refresh buffer. */
class SessionManagerSpecialInlinedMap3Collector(private val `$this_unsafeFlow`: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        val it: Preferences = `value` as Preferences
        val value: Boolean
        val expiresAt: Long? = `it`.get<Long>(SessionManager.KEY_TOKEN_EXPIRES_AT)
        if (expiresAt != null) {
            // With a buffer B, a token expiring at T counts as valid only before T - B, so it
            // turns false early.
            value = System.currentTimeMillis() < expiresAt - SessionManager.TOKEN_REFRESH_BUFFER_MILLIS
        } else {
            // A missing expiry counts as not valid.
            value = false
        }
        `$this_unsafeFlow`.emit(value)
    }
}
