package com.example.jumai.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds shared player and UI state; mute is kept apart from volume, so unmuting restores the last
 * slider level instead of zero.
 */
class MuteAndVolumeControls(
    private val exoPlayer: ExoPlayer,
    private val isControlsVisible: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val controlsHideTimer: MutableIntState,
    private val isControlsHideTimerActive: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val volume: MutableFloatState
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope) {
        // 使用紧凑的横向布局来放置静音按钮和音量滑块
        Row(
            modifier = Modifier
                .width(90.dp) // 设置宽度
                .height(28.dp) // 设置高度
                .background(
                    Color.Black.copy(alpha = 0.85f),
                    RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 静音按钮
            val onMuteClick = remember(exoPlayer) {
                {
                    // 重置控制条的隐藏计时器
                    resetControlsHideTimer(
                        isControlsVisible,
                        isPlaying,
                        controlsHideTimer,
                        isControlsHideTimerActive
                    )

                    // Flip first, because the volume choice below reads the new mute flag.
                    isMuted.value = !isMuted.value
                    exoPlayer.setVolume(
                        when {
                            // Muting sets the player to 0 but leaves volume untouched, so the next
                            // click restores it, e.g. 0.6 comes back as 0.6.
                            isMuted.value -> 0f
                            else -> volume.floatValue
                        }
                    )
                }
            }

            // Every click also restarts the hide timer, so the controls stay shown while the user
            // is using them.
            IconButton(
                onClick = onMuteClick,
                modifier = Modifier.size(18.dp)
            ) {
                MuteIcon(isMuted)
            }

            // 音量滑块
            val onVolumeChange = remember(exoPlayer) {
                { newVolume: Float ->
                    // 重置控制条的隐藏计时器
                    resetControlsHideTimer(
                        isControlsVisible,
                        isPlaying,
                        controlsHideTimer,
                        isControlsHideTimerActive
                    )

                    // 如果当前已静音且新音量大于0，则取消静音
                    if (isMuted.value && newVolume > 0f) {
                        // Dragging above 0 while muted unmutes; dragging to exactly 0 keeps the
                        // mute flag as it was.
                        isMuted.value = false
                    }
                    // Stored even while muted, so the slider position survives a later unmute.
                    volume.floatValue = newVolume
                    exoPlayer.setVolume(
                        when {
                            isMuted.value -> 0f
                            else -> newVolume
                        }
                    )
                }
            }

            // Shows 0 while muted, so the thumb matches what the player is actually outputting.
            Slider(
                value = if (isMuted.value) 0f else volume.floatValue,
                onValueChange = onVolumeChange,
                modifier = Modifier
                    .weight(1f)  // 占据剩余空间
                    .height(3.dp),  // 设置高度
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.White,
                    inactiveTrackColor = Color.White.copy(alpha = 0.3f)
                )
            )
        }
    }
}
