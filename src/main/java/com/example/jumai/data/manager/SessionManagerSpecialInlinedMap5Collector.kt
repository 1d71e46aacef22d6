package com.example.jumai.data.manager

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the refresh token, or null if none is stored. */
class SessionManagerSpecialInlinedMap5Collector(private val `$this_unsafeFlow`: FlowCollector<String?>) :
    FlowCollector<Any?> {
    override suspend fun emit(`value`: Any?) {
        val it: Preferences = `value` as Preferences
        // A missing key yields null rather than an empty string.
        `$this_unsafeFlow`.emit(`it`.get<String>(SessionManager.KEY_REFRESH_TOKEN))
    }
}
