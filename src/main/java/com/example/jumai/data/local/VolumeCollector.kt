package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VolumeCollector(private val unsafeFlow: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no volume stored yet, 0.8 is emitted as the default.
        val volume = value[UserPreferences.KEY_VOLUME] ?: 0.8f
        unsafeFlow.emit(volume)
    }

}
