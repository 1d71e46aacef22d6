package com.example.jumai.player

import android.util.Log

import com.example.jumai.player.AudioPlayer._volume
import com.example.jumai.player.AudioPlayer.mediaPlayer
import com.example.jumai.player.AudioPlayer.mediaPlayerMutex

import kotlinx.coroutines.sync.withLock

suspend fun setVolumeLevel(volume: Float) {
    mediaPlayerMutex.withLock {
        // MediaPlayer volume is a 0..1 gain; for example 1.5 becomes 1.0 and -0.2 becomes 0.
        val clampedVolume = volume.coerceIn(0f, 1f)
        _volume.value = clampedVolume
        // The same value goes to left and right, so balance stays centred.
        mediaPlayer?.setVolume(clampedVolume, clampedVolume)
        Log.d("AudioPlayer", "设置音量: $clampedVolume")
    }
}
