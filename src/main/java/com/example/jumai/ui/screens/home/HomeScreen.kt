/*
 * Builds the main screen: a drawer of server categories, a top bar with an all-loop toggle and a
 * cache button, a search field, and the list of audio effects. HomeScreen collects the view
 * model's flows and passes the list-related ones as State holders to HomeScreenContent, which
 * shows either an empty hint or AudioList. Row actions go back to the view model through
 * remembered callbacks: play or stop, favorite into a chosen custom category, per-item loop, and
 * opening the playlist selector. The playlist selector dialog opens whenever the view model holds
 * a selected audio id, and the cache dialog opens from a local flag. Cache status comes from
 * MyApplication.cacheManager and AudioDownloadManager.
 */
package com.example.jumai.ui.screens.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.jumai.MyApplication
import com.example.jumai.cache.CacheState
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.data.model.CustomCategory
import com.example.jumai.download.AudioDownloadManager
import com.example.jumai.network.AudioCategoryData
import com.example.jumai.ui.components.CacheIndicatorSize
import com.example.jumai.ui.components.CacheStatusCard
import com.example.jumai.ui.components.CacheStatusIndicator
import com.example.jumai.ui.components.DownloadProgressIndicator
import kotlinx.coroutines.launch

/**
 * Holds State objects instead of plain values, so the values are read only when invoke runs inside
 * HomeScreen's layout. HomeScreen builds a new instance on every recomposition.
 */
private class HomeScreenContent(
    private val paddingValues: PaddingValues,
    private val viewModel: HomeViewModel,
    private val listState: LazyListState,
    private val audioList: State<List<AudioEffect>>,
    private val favoriteIds: State<Set<Int>>,
    private val currentPlayingId: State<Int?>,
    private val audioLoopingIds: State<Set<Int>>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An empty list shows EmptyState in place of AudioList.
            if (audioList.value.isEmpty()) {
                EmptyState()
            } else {
                // Remembered per view model, so AudioList gets the same function instances on each
                // recomposition instead of fresh lambdas. The favorite wrapper accepts a nullable
                // category id because AudioList passes null when it removes an existing favorite.
                val onTogglePlay = remember(viewModel) { viewModel::togglePlay }
                val onToggleFavorite = remember(viewModel) {
                    { audioId: Int, categoryId: String? ->
                        viewModel.toggleFavoriteWithCategory(audioId, categoryId)
                    }
                }
                val onToggleAudioLooping = remember(viewModel) { viewModel::toggleAudioLooping }
                // A lambda rather than a reference: showPlaylistSelector names both a property and a function.
                val onShowPlaylistSelector = remember(viewModel) { { audioId: Int -> viewModel.showPlaylistSelector(audioId) } }

                AudioList(
                    audioList = audioList.value,
                    favoriteIds = favoriteIds.value,
                    currentPlayingId = currentPlayingId.value,
                    audioLoopingIds = audioLoopingIds.value,
                    onTogglePlay = onTogglePlay,
                    onToggleFavorite = onToggleFavorite,
                    onToggleAudioLooping = onToggleAudioLooping,
                    onShowPlaylistSelector = onShowPlaylistSelector,
                    listState = listState
                )
            }
        }
    }
}

/** 「全部」分类抽屉项 */
@Composable
fun LazyItemScope.AllCategoryDrawerItem(
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit
) {
    // Null stands for all categories. This item is highlighted only when no category id is
    // selected, and clicking it passes null.
    NavigationDrawerItem(
        label = {
            Text(
                "全部",
                color = if (selectedCategoryId == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = if (selectedCategoryId == null) FontWeight.Bold else FontWeight.Normal
            )
        },
        selected = selectedCategoryId == null,
        onClick = { onCategorySelected(null) },
        icon = {
            Icon(
                imageVector = Icons.Default.Home,
                contentDescription = "全部",
                tint = if (selectedCategoryId == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    )
}

/** 分类抽屉项 - 文本标签 */
@Composable
private fun CategoryDrawerLabel(
    category: AudioCategoryData,
    selectedCategoryId: String?
) {
    // Falls back from displayName to name and then to a fixed placeholder. For example, a null
    // displayName with name "x" shows "x".
    val displayName = category.displayName ?: (category.name ?: "未命名")
    val isSelected = selectedCategoryId == category.id
    Text(
        displayName,
        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/** 分类抽屉项 - 图标 */
@Composable
private fun CategoryDrawerIcon(
    category: AudioCategoryData,
    selectedCategoryId: String?
) {
    // Uses the same fallback chain as the label to build the icon's content description.
    val displayName = category.displayName ?: (category.name ?: "未命名")
    Icon(
        imageVector = Icons.Default.MusicNote,
        contentDescription = displayName,
        tint = if (selectedCategoryId == category.id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** 分类抽屉项 - 点击回调 */
private fun CategorySelectAction(
    onCategorySelected: (String?) -> Unit,
    category: AudioCategoryData
) {
    // A plain function, not a composable, called from the drawer item's onClick. It forwards the
    // category id, which may be null.
    onCategorySelected(category.id)
}

/**
 * 首页：左侧抽屉按服务器的分类筛选，顶部搜索；列表中点按播放（再点停止）、收藏到分类、单个循环、加入播放列表
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: HomeViewModel) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val apiCategories by viewModel.apiCategories.collectAsState()
    val selectedCategoryId by viewModel.selectedApiCategoryId.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val networkError by viewModel.networkError.collectAsState()
    // Drives the top-bar loop icon, which shows RepeatOne with the primary tint while this flow is
    // true.
    val isLooping by viewModel.audioPlayer.isLooping.collectAsState()
    val playlistAudioId by viewModel.showPlaylistSelector.collectAsState()
    // A local flag for the cache dialog, whereas the playlist dialog is driven by view-model
    // state.
    var showCache by remember { mutableStateOf(false) }
    // Selects the category and then closes the drawer. DrawerState.close is a suspend call, so it
    // runs in the screen's coroutine scope.
    val onCategorySelected: (String?) -> Unit = { id ->
        viewModel.selectApiCategory(id)
        scope.launch { drawerState.close() }
    }
    // The collectAsState calls run here, so these subscriptions belong to HomeScreen. Padding is
    // zero because the Column below already applies the Scaffold padding.
    val content = HomeScreenContent(
        paddingValues = PaddingValues(0.dp),
        viewModel = viewModel,
        listState = listState,
        audioList = viewModel.audioList.collectAsState(),
        favoriteIds = viewModel.favoriteIds.collectAsState(),
        currentPlayingId = viewModel.currentPlayingId.collectAsState(),
        audioLoopingIds = viewModel.audioLoopingIds.collectAsState()
    )

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text("音效分类", modifier = Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
                LazyColumn {
                    item { AllCategoryDrawerItem(selectedCategoryId, onCategorySelected) }
                    // One drawer item per server category, placed after the fixed all-categories
                    // entry and keyed by id.
                    items(apiCategories, key = { it.id ?: "" }, contentType = { null }) { category ->
                        NavigationDrawerItem(
                            label = { CategoryDrawerLabel(category, selectedCategoryId) },
                            selected = selectedCategoryId == category.id,
                            onClick = { CategorySelectAction(onCategorySelected, category) },
                            icon = { CategoryDrawerIcon(category, selectedCategoryId) }
                        )
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("聚麦音效助手") },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "音效分类")
                        }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.toggleLoop() }) {
                            Icon(
                                if (isLooping) Icons.Default.RepeatOne else Icons.Default.Repeat,
                                contentDescription = if (isLooping) "全部循环：开" else "全部循环：关",
                                tint = if (isLooping) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        IconButton(onClick = { showCache = true }) {
                            Icon(Icons.Default.CloudDone, contentDescription = "缓存管理")
                        }
                    }
                )
            }
        ) { padding ->
            Column(modifier = Modifier.padding(padding)) {
                // Every keystroke goes to viewModel.search, and the field displays searchQuery as
                // stored by the view model.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { viewModel.search(it) },
                    placeholder = { Text("搜索音效") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                )
                // A non-null network error message sits between the search field and the list.
                networkError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
                }
                content()
            }
        }
    }

    // Both dialogs are drawn outside the drawer and the Scaffold. The playlist dialog stays up
    // while playlistAudioId is non-null, and each of its close paths calls hidePlaylistSelector.
    playlistAudioId?.let { audioId -> PlaylistSelectorDialog(viewModel, audioId) }
    if (showCache) CacheManagementDialog(viewModel) { showCache = false }
}

/**
 * 音效列表：点按名称播放或停止；收藏时先选择收藏分类，已收藏则取消收藏
 */
@Composable
private fun AudioList(
    audioList: List<AudioEffect>,
    favoriteIds: Set<Int>,
    currentPlayingId: Int?,
    audioLoopingIds: Set<Int>,
    onTogglePlay: (Int) -> Unit,
    onToggleFavorite: (Int, String?) -> Unit,
    onToggleAudioLooping: (Int) -> Unit,
    onShowPlaylistSelector: (Int) -> Unit,
    listState: LazyListState
) {
    val cacheManager = MyApplication.cacheManager
    val cacheStates by cacheManager.cacheStates.collectAsState()
    val scope = rememberCoroutineScope()
    // Id of the effect that is waiting for a favorite category to be chosen; null means the picker
    // is closed.
    var pickCategoryFor by remember { mutableStateOf<Int?>(null) }

    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // Keyed by id so each row keeps its remembered state, including its produced cache flag,
        // when the list changes.
        items(audioList, key = { it.id }) { audio ->
            val isPlaying = currentPlayingId == audio.id
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tapping the name area toggles playback through the view model. The row whose
                    // id matches currentPlayingId is drawn bold in the primary colour, with 播放中
                    // before its category name.
                    Column(
                        modifier = Modifier.weight(1f).clickable { onTogglePlay(audio.id) }.padding(4.dp)
                    ) {
                        Text(
                            "${audio.icon} ${audio.name}",
                            fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Normal,
                            color = if (isPlaying) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            if (isPlaying) "播放中 · ${audio.category.displayName}" else audio.category.displayName,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // 未缓存时点按下载（由缓存管理器在后台下载）；尚未查询过的音效按本地文件是否存在显示
                    val cachedOnDisk by produceState(false, audio.id, cacheStates) { value = cacheManager.isCached(audio.id) }
                    // The disk check starts as false and reruns for this row whenever the
                    // cacheStates map changes. A map entry for the id always wins over the disk
                    // check, so a row with no entry shows NotCached until the check returns true.
                    val cacheState = cacheStates[audio.id] ?: if (cachedOnDisk) CacheState.Cached("") else CacheState.NotCached
                    CacheStatusIndicator(
                        cacheState = cacheState,
                        modifier = Modifier.clickable(enabled = cacheState !is CacheState.Cached && cacheState !is CacheState.Downloading) {
                            scope.launch { cacheManager.getPlaybackPath(audio.id, audio.name, audio.audioUrl) }
                        },
                        size = CacheIndicatorSize.MEDIUM
                    )
                    IconButton(onClick = { onToggleAudioLooping(audio.id) }) {
                        // The loop icon is tinted primary only while this effect's id is in
                        // audioLoopingIds.
                        val looping = audio.id in audioLoopingIds
                        Icon(
                            Icons.Default.RepeatOne,
                            contentDescription = if (looping) "单曲循环：开" else "单曲循环：关",
                            tint = if (looping) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // An existing favorite is removed at once by passing a null category. A
                    // non-favorite opens the category picker instead of toggling.
                    IconButton(onClick = {
                        if (audio.id in favoriteIds) onToggleFavorite(audio.id, null) else pickCategoryFor = audio.id
                    }) {
                        val favorite = audio.id in favoriteIds
                        Icon(
                            if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (favorite) "取消收藏" else "收藏",
                            tint = if (favorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // This only asks the view model to show the selector; the dialog itself
                    // appears from HomeScreen's playlistAudioId.
                    IconButton(onClick = { onShowPlaylistSelector(audio.id) }) {
                        Icon(Icons.Default.PlaylistAdd, contentDescription = "加入播放列表")
                    }
                }
            }
        }
    }

    // The picker lists only visible custom categories from user preferences, starting from an
    // empty list until the flow emits. Choosing a category favorites the effect there and closes
    // the picker, and dismissing closes it with no change.
    pickCategoryFor?.let { audioId ->
        val categories by MyApplication.userPreferences.customCategories.collectAsState(initial = emptyList())
        FavoriteCategoryPicker(
            categories = categories.filter { it.isVisible },
            onDismiss = { pickCategoryFor = null },
            onPick = { categoryId ->
                onToggleFavorite(audioId, categoryId)
                pickCategoryFor = null
            }
        )
    }
}

/** 收藏分类选择 */
@Composable
private fun FavoriteCategoryPicker(
    categories: List<CustomCategory>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // There is no confirm button: tapping a category is the confirmation, and Cancel dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("收藏到分类") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                items(categories, key = { it.id }) { category ->
                    Text(
                        category.displayName,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(category.id) }.padding(vertical = 12.dp)
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 没有音效时的提示 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A decorative icon with a null content description, so only the two text lines are
        // announced.
        Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.size(8.dp))
        Text("暂无音效", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("从左侧分类中选择，或换个关键词搜索", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * 播放列表选择：加入已有播放列表，或新建播放列表（可选分组）并加入，或新建分组
 */
@Composable
private fun PlaylistSelectorDialog(viewModel: HomeViewModel, audioId: Int) {
    val playlists by viewModel.audioPlaylists.collectAsState()
    val groups by viewModel.playlistGroups.collectAsState()
    var name by remember { mutableStateOf("") }
    // Group for a newly created playlist; null means no group.
    var groupId by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { viewModel.hidePlaylistSelector() },
        title = { Text("加入播放列表") },
        text = {
            Column {
                LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                    // Each existing playlist shows its item count. Tapping one adds the effect and
                    // closes the dialog.
                    items(playlists, key = { it.id }) { playlist ->
                        Text(
                            "${playlist.name}（${playlist.items.size}）",
                            modifier = Modifier.fillMaxWidth().clickable {
                                viewModel.addToPlaylist(audioId, playlist.id)
                                viewModel.hidePlaylistSelector()
                            }.padding(vertical = 10.dp)
                        )
                    }
                }
                // One name field serves both the new-playlist button and the new-group button.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                Row {
                    // Tapping the selected chip again clears the choice. For example, tap A gives
                    // A, tap A again gives null, then tap B gives B.
                    groups.forEach { group ->
                        FilterChip(
                            selected = groupId == group.id,
                            onClick = { groupId = if (groupId == group.id) null else group.id },
                            label = { Text("${group.icon} ${group.name}") },
                            modifier = Modifier.padding(end = 4.dp)
                        )
                    }
                }
                Row {
                    // Creates the playlist from the trimmed name in the chosen group, adds the
                    // effect, and closes the dialog.
                    TextButton(enabled = name.isNotBlank(), onClick = {
                        viewModel.createPlaylistAndAddAudio(audioId, name.trim(), groupId = groupId)
                        viewModel.hidePlaylistSelector()
                    }) { Text("新建播放列表") }
                    // Creates a group from the trimmed name and empties the field, but leaves the
                    // dialog open.
                    TextButton(enabled = name.isNotBlank(), onClick = {
                        viewModel.createPlaylistGroup(name.trim())
                        name = ""
                    }) { Text("新建分组") }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { viewModel.hidePlaylistSelector() }) { Text("关闭") } },
        // A platform-width window on a screen wider than 320dp is measured at two widths in every
        // layout pass, and the text field then never lets the layout settle.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * 缓存管理：缓存总量、下载中的音效、已缓存的音效（可删除）、清空全部
 */
@Composable
private fun CacheManagementDialog(viewModel: HomeViewModel, onDismiss: () -> Unit) {
    val cacheManager = MyApplication.cacheManager
    val cacheStates by cacheManager.cacheStates.collectAsState()
    val downloads by AudioDownloadManager.downloadStates.collectAsState()
    val audioList by viewModel.audioList.collectAsState()
    // Stats are re-read whenever cacheStates changes. Until the first result arrives, the header
    // shows 0 and "0 B".
    val stats by produceState<com.example.jumai.download.CacheStats?>(null, cacheStates) { value = cacheManager.getCacheStats() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("缓存管理") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                item { Text("已缓存 ${stats?.totalCount ?: 0} 个，共 ${stats?.formattedSize ?: "0 B"}") }
                // Lists only downloads that are in progress or have an error. Keys carry a "d"
                // prefix here and a "c" prefix for cached rows, so a download row and a cached row
                // for the same id can share this LazyColumn without clashing.
                items(downloads.values.filter { it.isDownloading || it.error != null }.toList(), key = { "d${it.audioId}" }) { state ->
                    val audio = audioList.find { it.id == state.audioId }
                    // When the effect is not in the currently loaded list, the name falls back to
                    // 音效 plus the id and the URL falls back to empty. Both the download and the
                    // retry callbacks call retryDownload.
                    DownloadProgressIndicator(
                        audioId = state.audioId,
                        audioName = audio?.name ?: "音效${state.audioId}",
                        audioUrl = audio?.audioUrl ?: "",
                        downloadState = state,
                        onDownloadClick = { id, url, fileName -> AudioDownloadManager.retryDownload(id, url, fileName) },
                        onRetryClick = { id, url, fileName -> AudioDownloadManager.retryDownload(id, url, fileName) },
                        onCancelClick = { AudioDownloadManager.cancelDownload(it) },
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }
                // Lists only effects in the currently loaded audioList whose cache state is
                // Cached, so cached files for other effects get no row here.
                items(audioList.filter { cacheStates[it.id] is CacheState.Cached }, key = { "c${it.id}" }) { audio ->
                    CacheStatusCard(
                        cacheState = cacheStates[audio.id],
                        audioName = audio.name,
                        onDeleteCache = { viewModel.deleteCacheForAudio(audio.id) },
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.clearAllCache() }) { Text("清空缓存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
