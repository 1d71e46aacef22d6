package com.example.jumai.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer

internal class VideoControlBarOverlayContent(
    private val exoPlayer: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val currentPosition: MutableIntState,
    private val duration: MutableIntState,
    private val isControlsVisible: MutableState<Boolean>,
    private val controlsHideTimer: MutableIntState,
    private val isControlsHideTimerActive: MutableState<Boolean>,
    private val showVolumeSlider: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Reading the state values here subscribes this composable, so it recomposes whenever
        // playback, mute, position or duration change.
        val isPlayingValue = isPlaying.value
        val isMutedValue = isMuted.value
        val currentPositionValue = currentPosition.intValue
        val durationValue = duration.intValue

        // Keyed on the player only, because the state holders are fixed constructor fields and
        // stay the same for this instance.
        val onPlayPauseClick = remember(exoPlayer) {
            { togglePlayPause(exoPlayer, isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive) }
        }
        // Toggles the volume slider visibility
        val onMuteClick = remember {
            {
                resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive)
                showVolumeSlider.value = !showVolumeSlider.value
            }
        }
        val onSeek = remember(exoPlayer) {
            { position: Int -> seekToPosition(exoPlayer, isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive, currentPosition, position) }
        }

        VideoControlBarOverlay(
            isPlaying = isPlayingValue,
            isMuted = isMutedValue,
            currentPosition = currentPositionValue,
            duration = durationValue,
            exoPlayer = exoPlayer,
            onPlayPauseClick = onPlayPauseClick,
            onMuteClick = onMuteClick,
            onSeek = onSeek
        )
    }

    private fun togglePlayPause(
        exoPlayer: ExoPlayer,
        isControlsVisible: MutableState<Boolean>,
        isPlaying: MutableState<Boolean>,
        controlsHideTimer: MutableIntState,
        isControlsHideTimerActive: MutableState<Boolean>
    ) {
        resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive)
        // Branches on the tracked isPlaying state rather than asking the player, so that state
        // must be kept in step with the player.
        if (isPlaying.value) {
            exoPlayer.pause()
        } else {
            exoPlayer.play()
        }
    }

    private fun seekToPosition(
        exoPlayer: ExoPlayer,
        isControlsVisible: MutableState<Boolean>,
        isPlaying: MutableState<Boolean>,
        controlsHideTimer: MutableIntState,
        isControlsHideTimerActive: MutableState<Boolean>,
        currentPosition: MutableIntState,
        position: Int
    ) {
        resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive)
        // Position is in seconds; the player seeks in milliseconds
        exoPlayer.seekTo((position * 1000).toLong())
        // Updates the shown position at once instead of waiting for the next player update;
        // seeking to 90 seeks the player to 90000 ms and shows 90.
        currentPosition.intValue = position
    }
}
