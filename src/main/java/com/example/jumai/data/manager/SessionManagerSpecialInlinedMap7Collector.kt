package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Emits true while the refresh token has not yet expired. */
class SessionManagerSpecialInlinedMap7Collector(private val `$this_unsafeFlow`: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        val it: Preferences = `value` as Preferences
        val value: Boolean
        val expiresAt: Long? = `it`.get<Long>(SessionManager.KEY_REFRESH_TOKEN_EXPIRES_AT)
        if (expiresAt != null) {
            // There is no refresh buffer here: the check stays true right up to the stored expiry
            // instant.
            value = System.currentTimeMillis() < expiresAt
        } else {
            // A missing expiry counts as expired.
            value = false
        }
        `$this_unsafeFlow`.emit(value)
    }
}
