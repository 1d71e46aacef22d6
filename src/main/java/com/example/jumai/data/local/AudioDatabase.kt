/*
 * Keeps every loaded sound effect in one process-wide map keyed by ID. The map is touched only
 * under the object's lock, and reads hand out copied lists, so filtering runs on a snapshot
 * outside the lock.
 */
package com.example.jumai.data.local

import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect

/**
 * 应用已知的音效：全部来自服务器，加载后保存在内存中（按 ID 唯一，保持加入顺序）
 */
object AudioDatabase {
    private val effects = LinkedHashMap<Int, AudioEffect>()

    @Synchronized
    fun getAllAudioEffects(): List<AudioEffect> = effects.values.toList()

    fun getAllAudioEffectsWithNetwork(): List<AudioEffect> = getAllAudioEffects()

    fun getNetworkAudioEffectsList(): List<AudioEffect> = getAllAudioEffects()

    fun getByCategory(category: AudioCategory): List<AudioEffect> =
        getAllAudioEffects().filter { category == AudioCategory.ALL || it.category == category }

    @Synchronized
    fun getById(id: Int): AudioEffect? = effects[id]

    fun searchByName(query: String): List<AudioEffect> =
        getAllAudioEffects().filter { it.name.contains(query.trim(), ignoreCase = true) }

    @Synchronized
    fun addNetworkAudioEffects(audioEffects: List<AudioEffect>) {
        // A repeated ID replaces the stored effect but keeps its first position, because
        // LinkedHashMap does not reorder a key that is put again.
        audioEffects.forEach { effects[it.id] = it }
    }

    @Synchronized
    fun clearNetworkAudioEffects() {
        effects.clear()
    }
}
