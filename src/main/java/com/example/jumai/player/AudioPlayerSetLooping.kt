package com.example.jumai.player

import android.util.Log

import com.example.jumai.player.AudioPlayer._isLooping
import com.example.jumai.player.AudioPlayer.mediaPlayer
import com.example.jumai.player.AudioPlayer.mediaPlayerMutex
import com.example.jumai.player.AudioPlayer.userPreferences

import kotlinx.coroutines.sync.withLock

suspend fun setLoopingState(looping: Boolean) {
    mediaPlayerMutex.withLock {
        // State and player are updated before saving, so a failed preference write never undoes
        // the change.
        _isLooping.value = looping
        mediaPlayer?.isLooping = looping
        // 保存循环状态
        try {
            // With no userPreferences the state is applied but not persisted.
            userPreferences?.setLooping(looping)
            Log.d("AudioPlayer", "💾 保存循环状态: $looping")
        } catch (e: Exception) {
            Log.e("AudioPlayer", "❌ 保存循环状态失败: ${e.message}", e)
        }
        Log.d("AudioPlayer", if (looping) "🔄 启用循环播放" else "⏸️ 禁用循环播放")
    }
}
