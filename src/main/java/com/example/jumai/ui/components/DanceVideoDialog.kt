/*
 * Shows a full-screen video dialog for a ZhenghuaItem on an ExoPlayer that the dialog creates and
 * owns. All playback and UI state lives in remembered holders, and the same holders are handed to
 * the top bar, control bar and volume popup classes, so a tap in one updates the others. On start
 * it tells PlaybackCoordinator a video is starting, gets a playback path from the dance cache
 * manager and plays it. A listener mirrors isPlaying, a 500 ms loop polls position, and a
 * one-second countdown hides the controls. Closing notifies the coordinator before dismissing, and
 * leaving composition releases the player.
 */
package com.example.jumai.ui.components

import android.util.Log
import android.view.SurfaceView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.jumai.MyApplication
import com.example.jumai.player.PlaybackCoordinator
import com.example.jumai.ui.screens.zhenghua.ZhenghuaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Volume popup with a mute button and a 0–1 slider. Mute only forces the player volume to 0, while
 * volume keeps the last level so unmuting restores it; e.g. at 0.6, mute gives 0 and unmute gives
 * 0.6 again.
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
    /**
     * Every handler here first calls resetControlsHideTimer, so adjusting volume keeps the bars on
     * screen for another countdown.
     */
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

                    // Flip first, then apply: the new mute flag picks either 0 or the kept volume.
                    isMuted.value = !isMuted.value
                    exoPlayer.setVolume(
                        when {
                            isMuted.value -> 0f
                            else -> volume.floatValue
                        }
                    )
                }
            }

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
                        // Dragging above zero while muted unmutes; dragging to 0 leaves the mute
                        // flag as it is.
                        isMuted.value = false
                    }
                    volume.floatValue = newVolume
                    exoPlayer.setVolume(
                        when {
                            isMuted.value -> 0f
                            else -> newVolume
                        }
                    )
                }
            }

            // While muted the thumb sits at 0, so any drag away from 0 both unmutes and sets the
            // new level.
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

/**
 * ExoPlayer资源释放效果
 */
class ExoPlayerDisposer(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    /**
     * Stops, clears and releases in that order, and the player cannot be used after release. An
     * Exception here is logged instead of propagating out of disposal.
     */
    override fun dispose() {
        try {
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.release()
            Log.d("DanceVideoDialog", "ExoPlayer资源已释放")
        } catch (e: Exception) {
            Log.e("DanceVideoDialog", "释放ExoPlayer资源失败: ${e.message}", e)
        }
    }
}

/**
 * Bottom bar wrapper that binds the shared state holders to VideoControlBarOverlay's plain values
 * and callbacks; every callback first resets the hide countdown.
 */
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
        // Reading the holders here subscribes this composable, so the bar redraws when the
        // listener or the polling loop changes them.
        val isPlayingValue = isPlaying.value
        val isMutedValue = isMuted.value
        val currentPositionValue = currentPosition.intValue
        val durationValue = duration.intValue

        val onPlayPauseClick = remember(exoPlayer) {
            { togglePlayPause(exoPlayer, isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive) }
        }
        // Toggles the volume slider visibility
        val onMuteClick = remember {
            {
                resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive)
                // Despite its name this handler does not mute; it only shows or hides the separate
                // volume popup.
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

    /**
     * Decides from isPlaying, which only the player listener sets, so the icon and state flip when
     * ExoPlayer reports the change, not here. Tapping during buffering, when isPlaying is false,
     * calls play() rather than pause().
     */
    private fun togglePlayPause(
        exoPlayer: ExoPlayer,
        isControlsVisible: MutableState<Boolean>,
        isPlaying: MutableState<Boolean>,
        controlsHideTimer: MutableIntState,
        isControlsHideTimerActive: MutableState<Boolean>
    ) {
        // Runs with the state from before the toggle: pressing play leaves the countdown inactive
        // until onIsPlayingChanged(true) turns it on.
        resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive)
        if (isPlaying.value) {
            exoPlayer.pause()
        } else {
            exoPlayer.play()
        }
    }

    /**
     * Example: dragging to 75 seeks to 75000 ms and shows 75 at once.
     */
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
        // Set immediately so the slider does not snap back to the old second before the next 500
        // ms poll.
        currentPosition.intValue = position
    }
}

/**
 * Top bar wrapper. Its close action stops the player and then runs onDismiss, which in the dialog
 * is close, so the coordinator is notified after playback has already stopped.
 */
internal class VideoTopBarOverlayContent(
    private val item: ZhenghuaItem,
    private val exoPlayer: ExoPlayer,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Stops playback before dismissing the dialog
        val onDismissWithSave = remember(exoPlayer, onDismiss) {
            { exoPlayer.stop(); onDismiss() }
        }
        VideoTopBarOverlay(item, onDismissWithSave)
    }
}

internal class VolumeToggleIcon(
    private val isMuted: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val isMutedValue = isMuted.value
        Icon(
            if (isMutedValue) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = "静音切换",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }
}

/**
 * 在延迟后准备播放器
 */
suspend fun prepareAfterPlayerError(player: ExoPlayer) {
    // Retries after a player error by preparing the same media item again one second later. If
    // that fails too, onPlayerError schedules another try, so retries repeat about once a second
    // until playback works or the dialog's scope is cancelled.
    delay(1000)
    player.prepare()
}

/**
 * 恢复播放并关闭对话框
 */
suspend fun restorePlaybackAndDismiss(onDismiss: () -> Unit) {
    // 通知协调器恢复播放状态
    try {
        // Tells the coordinator the video is gone so it can resume what notifyVideoStarting
        // paused; a failure is only logged, and the dialog still closes.
        PlaybackCoordinator.notifyVideoStopped()
        Log.d("DanceVideoDialog", "已通知协调器恢复播放状态")
    } catch (e: Exception) {
        Log.e("DanceVideoDialog", "通知协调器恢复失败: ${e.message}", e)
    }

    // 延迟一点时间再关闭弹窗
    delay(100)
    // Runs only after the coordinator call and the 100 ms pause, whether or not that call threw.
    onDismiss()
}

/** 静音图标（VolumeToggleIcon 的另一个名字） */
@Composable
private fun MuteIcon(isMuted: MutableState<Boolean>) = VolumeToggleIcon(isMuted).invoke()

/** 显示控制栏并重新开始 3 秒的自动隐藏计时（仅在播放中计时） */
private fun resetControlsHideTimer(
    isControlsVisible: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    controlsHideTimer: MutableIntState,
    isControlsHideTimerActive: MutableState<Boolean>
) {
    // Called by every tap on the dialog or its controls. The bars become visible with a fresh
    // 3-second count, but the countdown only runs while playing, so a paused video keeps its
    // controls on screen.
    isControlsVisible.value = true
    // The hide effect restarts only when its keys change: resetting from 2 or 1 restarts it, but
    // resetting while the count is already 3 lets the pending one-second wait finish.
    controlsHideTimer.intValue = 3
    isControlsHideTimerActive.value = isPlaying.value
}

/** 顶部栏：关闭按钮和视频标题 */
@Composable
private fun VideoTopBarOverlay(item: ZhenghuaItem, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White) }
        // Long titles are cut to one line with an ellipsis.
        Text(item.title, color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 底部控制栏：播放/暂停、进度（秒）、音量 */
@Composable
private fun VideoControlBarOverlay(
    isPlaying: Boolean,
    isMuted: Boolean,
    currentPosition: Int,
    duration: Int,
    @Suppress("UNUSED_PARAMETER") exoPlayer: ExoPlayer,
    onPlayPauseClick: () -> Unit,
    onMuteClick: () -> Unit,
    onSeek: (Int) -> Unit
) {
    // Takes plain values, so it draws whatever VideoControlBarOverlayContent read; position and
    // duration are in whole seconds.
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onPlayPauseClick) {
            Icon(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                tint = Color.White
            )
        }
        // m:ss formatting: 75 seconds gives 1:15, and minutes are not split into hours, so 3725
        // gives 62:05.
        Text("${currentPosition / 60}:${"%02d".format(currentPosition % 60)}", color = Color.White, fontSize = 12.sp)
        // Before the duration is known it is 0, so the range is widened to at least 0..1 to stay
        // non-empty and the value is clamped into it; each drag step seeks through onSeek.
        Slider(
            value = currentPosition.toFloat().coerceIn(0f, duration.coerceAtLeast(1).toFloat()),
            onValueChange = { onSeek(it.toInt()) },
            valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
        )
        Text("${duration / 60}:${"%02d".format(duration % 60)}", color = Color.White, fontSize = 12.sp)
        // The icon follows the mute flag, but the click toggles the volume popup rather than
        // muting.
        IconButton(onClick = onMuteClick) {
            Icon(
                if (isMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "音量",
                tint = Color.White
            )
        }
    }
}

/**
 * 舞蹈视频播放：打开时暂停音乐和音效（PlaybackCoordinator），经缓存管理器取得播放路径
 * （已缓存用本地文件，否则在线播放并在后台缓存），关闭时恢复之前的播放
 */
@Composable
fun DanceVideoDialog(item: ZhenghuaItem, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One player per dialog composition, kept across recompositions; ExoPlayerDisposer releases it
    // when the dialog leaves.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val volume = remember { mutableFloatStateOf(1f) }
    val currentPosition = remember { mutableIntStateOf(0) }
    val duration = remember { mutableIntStateOf(0) }
    val isControlsVisible = remember { mutableStateOf(true) }
    // Seconds left before the bars hide; the hide effect counts it down only while the countdown
    // is active.
    val controlsHideTimer = remember { mutableIntStateOf(3) }
    // Stays false until playback starts, so the controls stay up while the video loads.
    val isControlsHideTimerActive = remember { mutableStateOf(false) }
    // Volume popup visibility, toggled from the bar's volume icon and independent of the bars' own
    // visibility.
    val showVolumeSlider = remember { mutableStateOf(false) }

    LaunchedEffect(item) {
        // Runs before the URL check, so music and effects are paused even when the item has no
        // media URL and the player stays empty.
        PlaybackCoordinator.notifyVideoStarting()
        val url = item.mediaUrl ?: return@LaunchedEffect
        // Resolved from the title and URL; whatever string comes back becomes the MediaItem URI
        // below.
        val path = MyApplication.danceCacheManager.getPlaybackPath(item.title, url)
        // The player belongs to the main thread.
        withContext(Dispatchers.Main) {
            exoPlayer.setMediaItem(MediaItem.fromUri(path))
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        }
    }
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                // Playback state drives both the play icon and the hide countdown: pausing freezes
                // the countdown and playing starts it.
                isPlaying.value = playing
                isControlsHideTimerActive.value = playing
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("DanceVideoDialog", "播放出错: ${error.message}")
                // The retry runs in the dialog's coroutine scope, so it is cancelled when the
                // dialog leaves composition.
                scope.launch { prepareAfterPlayerError(exoPlayer) }
            }
        })
        // Returned as the effect's dispose action, so the player is released when this effect
        // leaves composition.
        ExoPlayerDisposer(exoPlayer)
    }
    // 播放进度（秒）
    LaunchedEffect(exoPlayer) {
        // Polls every 500 ms until the effect is cancelled; ExoPlayer reports milliseconds, so
        // both values are floored to seconds.
        while (true) {
            currentPosition.intValue = (exoPlayer.currentPosition / 1000).toInt()
            // Before the duration is known ExoPlayer reports a negative value, which is clamped to
            // 0 here; e.g. 95400 ms gives 95.
            duration.intValue = (exoPlayer.duration.coerceAtLeast(0) / 1000).toInt()
            delay(500)
        }
    }
    // 播放中 3 秒无操作后隐藏控制栏
    LaunchedEffect(isControlsHideTimerActive.value, controlsHideTimer.intValue) {
        // Each run waits one second, then either lowers the count, which changes a key and
        // relaunches this effect, or hides the bars at 1. So 3 → 2 → 1 → hidden takes about three
        // seconds of play.
        if (isControlsHideTimerActive.value && isControlsVisible.value) {
            delay(1000)
            if (controlsHideTimer.intValue > 1) controlsHideTimer.intValue -= 1 else isControlsVisible.value = false
        }
    }

    // Shared by back or outside tap and the top bar's close button; dismissal goes through
    // restorePlaybackAndDismiss, so the coordinator is notified before onDismiss runs.
    val close: () -> Unit = { scope.launch { restorePlaybackAndDismiss(onDismiss) } }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Tapping anywhere on the video shows the controls and restarts their countdown.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black)
                .clickable { resetControlsHideTimer(isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive) }
        ) {
            AndroidView(factory = { SurfaceView(it).also { view -> exoPlayer.setVideoSurfaceView(view) } }, modifier = Modifier.fillMaxSize())
            // The top and bottom bars share one visibility flag and hide together.
            AnimatedVisibility(isControlsVisible.value, modifier = Modifier.align(Alignment.TopCenter)) {
                VideoTopBarOverlayContent(item, exoPlayer, close).invoke(this)
            }
            AnimatedVisibility(isControlsVisible.value, modifier = Modifier.align(Alignment.BottomCenter)) {
                VideoControlBarOverlayContent(
                    exoPlayer, isPlaying, isMuted, currentPosition, duration,
                    isControlsVisible, controlsHideTimer, isControlsHideTimerActive, showVolumeSlider
                ).invoke(this)
            }
            // The volume popup has its own flag, so it stays visible even when the bars hide.
            AnimatedVisibility(showVolumeSlider.value, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp)) {
                MuteAndVolumeControls(
                    exoPlayer, isControlsVisible, isPlaying, controlsHideTimer, isControlsHideTimerActive, isMuted, volume
                ).invoke(this)
            }
        }
    }
}
