package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PlayCountCollector(private val unsafeFlow: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no play count stored yet, zero is emitted.
        val playCount = value[UserPreferences.KEY_PLAY_COUNT] ?: 0
        unsafeFlow.emit(playCount)
    }

}
