package com.example.jumai.data.local

import android.util.Log
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class AudioLoopingStatesCollector(
    private val unsafeFlow: FlowCollector<Set<Int>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val jsonString = value[UserPreferences.KEY_AUDIO_LOOPING_STATES]
        // A missing key, an empty string and whitespace-only text all give an empty set.
        val loopingStates = if (jsonString.isNullOrBlank()) {
            emptySet()
        } else {
            try {
                // The stored value is a JSON array of ints, such as "[1,4]" giving {1, 4}.
                Json.decodeFromString<Set<Int>>(jsonString)
            } catch (e: Exception) {
                Log.e("UserPreferences", "解析循环状态失败", e)
                emptySet()
            }
        }
        unsafeFlow.emit(loopingStates)
    }

}
