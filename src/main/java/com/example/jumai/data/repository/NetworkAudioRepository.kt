/*
 * Pages through the server's effect list on the IO dispatcher, turns each item into an AudioEffect
 * and saves the whole list as JSON in app storage. cachedAudioEffects reads that file back, so it
 * returns whatever the last full fetch stored.
 */
package com.example.jumai.data.repository

import android.content.Context
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.network.ApiConfig
import com.example.jumai.network.ApiService
import com.example.jumai.network.AudioItemData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 服务器音效数据源：分页读取 ef.php 的全部音效，并把最近一次成功的结果缓存到本地文件
 */
class NetworkAudioRepository(private val context: Context, private val json: Json) {

    private val cacheFile: File get() = File(context.filesDir, "network_audio_effects.json")

    /**
     * 从服务器读取全部音效（逐页直到取满 total），成功后写入本地缓存
     */
    suspend fun fetchAudioEffects(): Result<List<AudioEffect>> = withContext(Dispatchers.IO) {
        runCatching {
            val token = ApiService.getValidAccessToken()
            val items = mutableListOf<AudioItemData>()
            var page = 1
            while (true) {
                val data = ApiService.getAudioList(null, page, ApiConfig.Pagination.MAX_LIMIT, token).getOrThrow()
                val list = data.list.orEmpty()
                items += list
                // Stops on an empty page or once the count reaches total: if each page holds 100
                // items, a total of 250 ends after page 3. A failing page throws out of
                // getOrThrow, so runCatching returns failure before the file is written.
                if (list.isEmpty() || items.size >= data.total) break
                page++
            }
            val effects = items.map { it.toAudioEffect() }
            cacheFile.writeText(json.encodeToString(effects))
            effects
        }
    }

    /**
     * 最近一次成功读取的音效；没有缓存或缓存损坏时为空列表
     */
    fun cachedAudioEffects(): List<AudioEffect> = try {
        json.decodeFromString<List<AudioEffect>>(cacheFile.readText())
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Absent fields become ID 0, the name Unknown and an empty URL, and every duration is 00:00.
     */
    private fun AudioItemData.toAudioEffect() = AudioEffect(
        id = id ?: 0,
        name = name ?: "Unknown",
        duration = "00:00",
        category = AudioCategory.fromString(category ?: ""),
        plays = playCount,
        audioUrl = audioUrl ?: "",
        description = description ?: ""
    )
}
