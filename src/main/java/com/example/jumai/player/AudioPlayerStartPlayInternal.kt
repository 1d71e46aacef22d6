package com.example.jumai.player

import android.util.Log

import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.player.AudioPlayer.DEBUG_MODE
import com.example.jumai.player.AudioPlayer._currentPlaybackPath
import com.example.jumai.player.AudioPlayer._isPlayingCached
import com.example.jumai.player.AudioPlayer.cacheManager
import com.example.jumai.player.AudioPlayer.playDirectly

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startPlayInternalBody(
    audioId: Int,
    audioUrl: String
) {
    try {
        val audioEffect = AudioDatabase.getById(audioId)
        val audioName = audioEffect?.name ?: "Audio_$audioId"

        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "🔍 查询缓存: ID=$audioId, 名称=$audioName")
        }

        // 使用缓存管理器获取播放路径（本地文件或网络URL）
        val playbackPath = cacheManager!!.getPlaybackPath(
            audioId,
            audioName,
            audioUrl
        )

        // 判断是否使用本地缓存
        val isUsingCache = playbackPath.startsWith("/storage") || playbackPath.startsWith("/data") || !playbackPath.startsWith("http")

        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "📂 播放源: ${if (isUsingCache) "本地缓存" else "网络"}")
        }

        _currentPlaybackPath.value = playbackPath
        _isPlayingCached.value = isUsingCache

        // 在主线程中执行 MediaPlayer 操作
        withContext(Dispatchers.Main) {
            playDirectly(audioId, playbackPath)
        }

    } catch (e: Exception) {
        Log.e("AudioPlayer", "❌ 智能缓存播放失败，降级为直接播放: ${e.message}", e)
        // 降级为直接播放
        _currentPlaybackPath.value = audioUrl
        _isPlayingCached.value = false
        withContext(Dispatchers.Main) {
            // If playDirectly itself threw above, it is retried here with the URL, and a second
            // failure propagates.
            playDirectly(audioId, audioUrl)
        }
    }
}
