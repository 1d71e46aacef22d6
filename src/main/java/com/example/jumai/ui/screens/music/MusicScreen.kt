/*
 * Renders the music page: a now-playing card driven entirely by MusicPlayer's state flows,
 * followed by one lazy list holding the user's saved playlists and then the current play queue.
 * The screen keeps no local state. Every shown value is collected from a flow, and every tap calls
 * a MusicPlayer method directly, so the screen only changes after the player emits new state.
 * Tapping a non-empty playlist hands its audio ids to MusicPlayer.setPlaylist. The queue section
 * then shows those ids, resolving each name through AudioDatabase.
 */
package com.example.jumai.ui.screens.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jumai.MyApplication
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlayMode

/**
 * 音乐：用户的播放列表（在首页创建），点按播放；当前队列；播放/暂停、上一首、下一首、拖动进度和播放模式
 */
@Composable
fun MusicScreen() {
    // Collected with an empty initial list, so the "no playlists" hint can flash before the
    // preferences flow first emits.
    val playlists by MyApplication.userPreferences.audioPlaylists.collectAsState(initial = emptyList())
    // The queue is a list of audio ids, not audio objects; names are looked up per row below.
    val queue by MusicPlayer.playlist.collectAsState()
    val currentIndex by MusicPlayer.currentIndex.collectAsState()
    val currentAudio by MusicPlayer.currentAudio.collectAsState()
    val isPlaying by MusicPlayer.isPlaying.collectAsState()
    val position by MusicPlayer.currentPosition.collectAsState()
    val duration by MusicPlayer.duration.collectAsState()
    val playMode by MusicPlayer.playMode.collectAsState()

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("音乐", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text(currentAudio?.name ?: "未在播放", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Duration is raised to at least 1 so the range is never the empty 0f..0f when
                // nothing is loaded, and the position is clamped into that range. For example,
                // position 5000 with duration 0 gives range 0f..1f and value 1f. Seeking happens
                // on every drag step, not only on release.
                Slider(
                    value = position.toFloat().coerceIn(0f, duration.coerceAtLeast(1).toFloat()),
                    onValueChange = { MusicPlayer.seekTo(it.toLong()) },
                    valueRange = 0f..duration.coerceAtLeast(1).toFloat()
                )
                // Integer division truncates, so 61999 ms of 125500 ms shows as "61s / 125s".
                Text("${position / 1000}s / ${duration / 1000}s", fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { MusicPlayer.togglePlayMode() }) {
                        // The icon and label show the current mode. Each tap asks the player to
                        // advance the mode, and the icon follows the next playMode emission.
                        val (icon, label) = when (playMode) {
                            PlayMode.SEQUENCE -> Icons.Default.Repeat to "顺序播放"
                            PlayMode.LOOP -> Icons.Default.RepeatOne to "单曲循环"
                            PlayMode.RANDOM -> Icons.Default.Shuffle to "随机播放"
                        }
                        Icon(icon, contentDescription = label)
                    }
                    IconButton(onClick = { MusicPlayer.playPrevious() }) { Icon(Icons.Default.SkipPrevious, contentDescription = "上一首") }
                    IconButton(onClick = { MusicPlayer.togglePlayPause() }) {
                        Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "暂停" else "播放")
                    }
                    IconButton(onClick = { MusicPlayer.playNext() }) { Icon(Icons.Default.SkipNext, contentDescription = "下一首") }
                }
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item { Text("我的播放列表", fontWeight = FontWeight.Bold) }
            // This hint item sits between the header and the (empty) playlist items, so the header
            // always shows.
            if (playlists.isEmpty()) {
                item { Text("还没有播放列表，在首页把音效加入播放列表", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // Rows are keyed by playlist id, which LazyColumn requires to be unique. Rows for
            // empty playlists render but their click is disabled.
            items(playlists, key = { it.id }) { playlist ->
                Text(
                    "${playlist.name}（${playlist.items.size} 首）",
                    modifier = Modifier.fillMaxWidth()
                        .clickable(enabled = playlist.items.isNotEmpty()) { MusicPlayer.setPlaylist(playlist.items.map { it.audioId }) }
                        .padding(vertical = 10.dp)
                )
            }
            item { HorizontalDivider() }
            item { Text("播放队列", fontWeight = FontWeight.Bold) }
            // The queue has no key and is indexed by position, so the same audio id may appear
            // more than once.
            itemsIndexed(queue) { index, audioId ->
                val current = index == currentIndex
                // The row at currentIndex is highlighted. An index outside the queue highlights
                // nothing. Unknown ids fall back to a label built from the id.
                Text(
                    "${index + 1}. ${AudioDatabase.getById(audioId)?.name ?: "音效$audioId"}",
                    color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (current) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.padding(vertical = 6.dp)
                )
            }
        }
    }
}
