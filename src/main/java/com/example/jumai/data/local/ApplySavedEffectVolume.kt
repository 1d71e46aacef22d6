package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 内部核心逻辑函数，负责直接修改并写入 DataStore 中的数据。
 * 逻辑：在外部数据存储操作的 lambda 块中被同步调用。
 */
private fun applySavedEffectVolume(preferences: MutablePreferences, volume: Float) {
    // Stores the value as given, with no range check on the volume.
    preferences[UserPreferences.KEY_SAVED_EFFECT_VOLUME] = volume
}
