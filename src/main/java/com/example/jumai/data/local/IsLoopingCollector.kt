package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsLoopingCollector(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // With no looping flag stored yet, looping is off.
        val isLooping = value[UserPreferences.KEY_IS_LOOPING] ?: false
        unsafeFlow.emit(isLooping)
    }

}
