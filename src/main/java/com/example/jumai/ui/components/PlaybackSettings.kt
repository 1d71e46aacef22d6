/*
 * Two settings rows backed by UserPreferences flows: a mutual-exclusion switch for music and sound
 * effects, and a volume slider. Both show the stored value, so a control moves only after its
 * write reaches the flow. Changes are also pushed straight to the playback side and reported
 * through a callback.
 */
package com.example.jumai.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioSettings
import com.example.jumai.player.AudioPlayer
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlaybackCoordinator
import com.example.jumai.ui.theme.WebColors
import kotlinx.coroutines.launch

/**
 * 互斥播放开关：开启时音乐和音效只能播放一个，关闭时混音播放；切换经 PlaybackCoordinator 生效并保存
 */
@Composable
fun MutexPlaybackToggle(
    modifier: Modifier = Modifier,
    userPreferences: UserPreferences,
    onToggleChange: (Boolean) -> Unit
) {
    // Shows default AudioSettings until the stored value first arrives.
    val settings by userPreferences.audioSettings.collectAsState(initial = AudioSettings())
    val scope = rememberCoroutineScope()
    Row(modifier = modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(24.dp), tint = WebColors.purple)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("互斥播放", fontSize = 16.sp)
            // The caption reads the same stored flag as the switch, so both change together.
            Text(
                if (settings.mutexPlaybackEnabled) "音乐和音效只能播放一个" else "音乐和音效可同时播放",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // checked follows the stored setting, so the switch flips only when the setting flow
        // emits. The mode change runs in a launched coroutine that may still be pending when
        // onToggleChange runs.
        Switch(
            checked = settings.mutexPlaybackEnabled,
            onCheckedChange = { enabled ->
                scope.launch { PlaybackCoordinator.setMutexMode(enabled) }
                onToggleChange(enabled)
            }
        )
    }
}

/**
 * 音量：保存到设置，并交给音效和音乐播放器
 */
@Composable
fun VolumeControlComponent(
    modifier: Modifier = Modifier,
    userPreferences: UserPreferences,
    onVolumeChange: (Float) -> Unit
) {
    // Starts at full volume until the stored value arrives.
    val volume by userPreferences.volume.collectAsState(initial = 1.0f)
    val scope = rememberCoroutineScope()
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "音量", modifier = Modifier.size(24.dp), tint = WebColors.primaryBlue)
        Spacer(Modifier.width(16.dp))
        // Default range is 0..1. Each drag step starts a save and sets both players right away, so
        // the sound changes before the slider, which follows the stored value, catches up.
        Slider(
            value = volume,
            onValueChange = { value ->
                scope.launch { userPreferences.setVolume(value) }
                AudioPlayer.updateVolumeFromSettings(value)
                MusicPlayer.setVolume(value)
                onVolumeChange(value)
            },
            modifier = Modifier.weight(1f)
        )
        // Shown as a truncated percentage: 0.456 gives 45%.
        Text("${(volume * 100).toInt()}%", fontSize = 13.sp)
    }
}
