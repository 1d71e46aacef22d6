package com.example.jumai.player

import android.util.Log

import com.example.jumai.player.AudioPlayer._currentPosition
import com.example.jumai.player.AudioPlayer.mediaPlayer
import com.example.jumai.player.AudioPlayer.mediaPlayerMutex

import kotlinx.coroutines.sync.withLock

suspend fun seekToPosition(positionMs: Long) {
    mediaPlayerMutex.withLock {
        mediaPlayer?.let { player ->
            try {
                // toInt truncates positions above Int.MAX_VALUE ms (about 24.8 days); the stored
                // position keeps the full Long.
                player.seekTo(positionMs.toInt())
                // Updated only after seekTo returns; a thrown seek leaves the previous position in
                // place.
                _currentPosition.value = positionMs
                Log.d("AudioPlayer", "✅ 跳转到位置: ${positionMs}ms")
            } catch (e: Exception) {
                Log.e("AudioPlayer", "❌ 跳转失败: ${e.message}", e)
            }
        }
    }
}
