package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Looping ids are kept as a JSON set, so adding twice or removing an absent id changes nothing.
 */
internal fun MutablePreferences.setAudioLoopingEdit(isLooping: Boolean, audioId: Int) {
    // 获取当前循环音效ID集合
    val currentLoopingIdsJson = this[UserPreferences.KEY_AUDIO_LOOPING_STATES] ?: "[]"
    // Corrupt JSON resets to an empty set, dropping every other looping state on save.
    val currentLoopingIds = try {
        Json.decodeFromString<MutableSet<Int>>(currentLoopingIdsJson)
    } catch (_: Exception) {
        mutableSetOf()
    }

    // 更新循环状态
    if (isLooping) {
        currentLoopingIds.add(audioId)
    } else {
        currentLoopingIds.remove(audioId)
    }

    this[UserPreferences.KEY_AUDIO_LOOPING_STATES] = Json.encodeToString(currentLoopingIds)
    android.util.Log.d("UserPreferences", "设置音效 $audioId 循环状态: $isLooping")
}
