package com.example.jumai.data.local

import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal fun MutablePreferences.writeAudioLoopingIds(audioIds: Set<Int>) {
    // Stored as a JSON array string, so readers must decode with the same set serializer; an empty
    // set writes an empty array.
    this[UserPreferences.KEY_AUDIO_LOOPING_STATES] =
        Json.encodeToString(SetSerializer(Int.serializer()), audioIds)
    Log.d("UserPreferences", "批量设置循环音效: ${audioIds.size} 个")
}
