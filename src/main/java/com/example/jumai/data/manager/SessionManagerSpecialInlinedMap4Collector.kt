package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits true once the access token is within the refresh buffer of its expiry. */
class SessionManagerSpecialInlinedMap4Collector(private val `$this_unsafeFlow`: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        val it: Preferences = `value` as Preferences
        val value: Boolean
        val expiresAt: Long? = `it`.get<Long>(SessionManager.KEY_TOKEN_EXPIRES_AT)
        if (expiresAt != null) {
            // This is the exact complement of the map3 check for a stored expiry, so both flip
            // together at T - B.
            value = System.currentTimeMillis() >= expiresAt - SessionManager.TOKEN_REFRESH_BUFFER_MILLIS
        } else {
            // A missing expiry means no refresh is signalled, so this is not the negation of map3
            // here.
            value = false
        }
        `$this_unsafeFlow`.emit(value)
    }
}
