/*
 * Builds the screen: a header with two category buttons, then either dance filters over a video
 * grid or a grid of teleprompter scripts, plus two dialogs. ZhenghuaScreen owns two remembered
 * MutableState values that the header writes. LaunchedEffects forward each new value to
 * ZhenghuaViewModel, and the body then follows the ViewModel's flows rather than the local values.
 * A click therefore travels from the header to local state, to an effect, to the ViewModel, to a
 * collected flow and back to recomposition. ItemGrid renders both lists and matches favorites by
 * item title.
 */
package com.example.jumai.ui.screens.zhenghua

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.jumai.ui.components.DanceVideoDialog
import com.example.jumai.ui.components.TeleprompterDialog

/**
 * Draws the header, padded below the status bar. It only writes the two MutableState objects it is
 * given. ZhenghuaScreen remembers those objects, so the click lambdas kept by remember still point
 * at live state after each recomposition builds a new ZhenghuaCategoryColumn.
 */
class ZhenghuaCategoryColumn(
    private val selectedCategory: MutableState<ZhenghuaCategory>,
    private val selectedDanceCategory: MutableState<DanceCategory>
) {
    /**
     * The title reads the local selectedCategory, so it changes on the click itself, one step
     * before the body, which waits for the ViewModel's flow.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp, 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = when (selectedCategory.value) {
                        ZhenghuaCategory.DANCE -> "整活专区-舞蹈"
                        ZhenghuaCategory.TELEPROMPTER -> "整活专区-提词"
                        else -> "整活专区"
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // remember keyed on a constant keeps one lambda for this call site, so
                    // CategoryButton gets the same instance on every recomposition.
                    CategoryButton(
                        categoryType = ZhenghuaCategory.DANCE,
                        isSelected = selectedCategory.value == ZhenghuaCategory.DANCE,
                        onQuickAccessClick = remember(ZhenghuaCategory.DANCE) {
                            {
                                // Switching to the dance category resets its sub-filter
                                selectedCategory.value = ZhenghuaCategory.DANCE
                                selectedDanceCategory.value = DanceCategory.ALL
                            }
                        }
                    )
                    // Unlike the dance button, this leaves selectedDanceCategory as it was.
                    // Clicking it while it is already selected writes an equal value, which
                    // changes no state and restarts no effect.
                    CategoryButton(
                        categoryType = ZhenghuaCategory.TELEPROMPTER,
                        isSelected = selectedCategory.value == ZhenghuaCategory.TELEPROMPTER,
                        onQuickAccessClick = remember(ZhenghuaCategory.TELEPROMPTER) {
                            { selectedCategory.value = ZhenghuaCategory.TELEPROMPTER }
                        }
                    )
                }
            }
            Divider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )
        }
    }
}

/**
 * Shows the ViewModel's load error together with a note about local data. It reads loadError.value
 * itself and is composed only while that value is non-null.
 */
class ZhenghuaLoadErrorText(
    private val loadError: State<String?>
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "加载失败: ${loadError.value}\n(已使用本地数据作为备用)",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 12.sp
        )
    }
}

/** 顶部分类按钮：图标字加标题，选中时填充分类颜色 */
@Composable
private fun CategoryButton(
    categoryType: ZhenghuaCategory,
    isSelected: Boolean,
    onQuickAccessClick: () -> Unit
) {
    // When selected, the pill has solid category colour behind white text. When not, it uses the
    // same colour at 12% alpha behind text in that colour. Background and clickable come before
    // padding, so both cover the whole rounded pill.
    Row(
        modifier = Modifier
            .background(
                if (isSelected) categoryType.color else categoryType.color.copy(alpha = 0.12f),
                RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onQuickAccessClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(categoryType.icon, color = if (isSelected) Color.White else categoryType.color, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Text(" ${categoryType.title}", color = if (isSelected) Color.White else categoryType.color, fontSize = 12.sp)
    }
}

/**
 * 整活专区：舞蹈视频按栏目和舞蹈分类浏览、收藏，点开播放；提词器的台本点开阅读
 */
@Composable
fun ZhenghuaScreen() {
    val context = LocalContext.current
    // The initializer runs only when the ViewModelStore holds no ZhenghuaViewModel yet; later
    // compositions reuse that instance. It receives the application context, which outlives the
    // Activity.
    val viewModel = viewModel { ZhenghuaViewModel(context.applicationContext) }
    val category by viewModel.selectedCategory.collectAsState()
    val danceCategory by viewModel.selectedDanceCategory.collectAsState()
    val columns by viewModel.videoColumns.collectAsState()
    val selectedColumnId by viewModel.selectedColumnId.collectAsState()
    val danceItems by viewModel.filteredDanceItems.collectAsState()
    val favorites by viewModel.favoritesFlow.collectAsState()
    val showVideo by viewModel.showVideoDialog.collectAsState()
    val videoItem by viewModel.selectedVideoItem.collectAsState()
    val showTeleprompter by viewModel.showTeleprompterDialog.collectAsState()
    val teleprompterItem by viewModel.selectedTeleprompterItem.collectAsState()
    // Kept as a State rather than unwrapped with by, because ZhenghuaLoadErrorText reads .value
    // itself.
    val loadError = viewModel.loadError.collectAsState()

    // The header writes these, and the ViewModel follows them.
    val selectedCategory = remember { mutableStateOf(category) }
    // remember seeds both values once, from what the flows hold at first composition. Later
    // changes made inside the ViewModel are not copied back here.
    val selectedDanceCategory = remember { mutableStateOf(danceCategory) }
    // Each effect runs on first composition and again whenever its key changes. The ViewModel is
    // thus told the seeded value at start and then every distinct click.
    LaunchedEffect(selectedCategory.value) { viewModel.selectCategory(selectedCategory.value) }
    LaunchedEffect(selectedDanceCategory.value) { viewModel.selectDanceCategory(selectedDanceCategory.value) }

    Column(modifier = Modifier.fillMaxSize()) {
        ZhenghuaCategoryColumn(selectedCategory, selectedDanceCategory).invoke()
        // Follows the ViewModel's category, so the body switches one flow emission after the
        // click.
        if (category == ZhenghuaCategory.DANCE) {
            if (loadError.value != null) ZhenghuaLoadErrorText(loadError).invoke()
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item {
                    // A null column id means no column is chosen, so this chip is selected exactly
                    // then.
                    FilterChip(selected = selectedColumnId == null, onClick = { viewModel.selectColumn(null) }, label = { Text("全部栏目") })
                }
                items(columns, key = { it.id ?: -1 }) { column ->
                    FilterChip(
                        selected = selectedColumnId == column.id,
                        onClick = { viewModel.selectColumn(column.id) },
                        label = { Text(column.name ?: "") }
                    )
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The mark comes from the ViewModel's danceCategory while the click writes local
                // state. It moves only after the effect has forwarded the value and the flow has
                // emitted it.
                items(DanceCategory.entries) { entry ->
                    FilterChip(
                        selected = danceCategory == entry,
                        onClick = { selectedDanceCategory.value = entry },
                        label = { Text(entry.displayName) }
                    )
                }
            }
            // Favorites are toggled by title and ItemGrid marks cards by title, so two items
            // sharing a title share one heart.
            ItemGrid(danceItems, favorites, onFavorite = { viewModel.toggleFavorite(it.title) }, onOpen = { viewModel.showVideo(it) })
        } else {
            // Scripts come from ZhenghuaCategoryData, not the ViewModel. Null favorites hides the
            // heart, so the empty onFavorite is never reached.
            ItemGrid(ZhenghuaCategoryData.TELEPROMPTER_ITEMS, null, onFavorite = {}, onOpen = { viewModel.showTeleprompter(it) })
        }
    }

    // Copied into locals because delegated properties cannot be smart-cast to non-null. Each
    // dialog needs both its show flag and a non-null item.
    val video = videoItem
    if (showVideo && video != null) DanceVideoDialog(item = video, onDismiss = { viewModel.hideVideo() })
    val script = teleprompterItem
    if (showTeleprompter && script != null) TeleprompterDialog(item = script, onDismiss = { viewModel.hideTeleprompter() })
}

/** 卡片网格；favorites 为 null 时不显示收藏按钮 */
@Composable
private fun ItemGrid(
    items: List<ZhenghuaItem>,
    favorites: Set<String>?,
    onFavorite: (ZhenghuaItem) -> Unit,
    onOpen: (ZhenghuaItem) -> Unit
) {
    // Two fixed columns. The items have no key, so each cell is identified by its position.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        items(items) { item ->
            Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(item) }) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text("${item.icon} ${item.title}", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(item.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                        // Empty parts are dropped before joining. With only a view count there is
                        // no dangling separator, and with both empty the line is blank.
                        Text(listOf(item.viewCount, item.duration).filter { it.isNotEmpty() }.joinToString(" · "), fontSize = 11.sp)
                    }
                    if (favorites != null) {
                        val favorite = item.title in favorites
                        // Sits over the text at the Box's top end. Its own click handler takes the
                        // touch, so the card's onOpen does not run.
                        IconButton(onClick = { onFavorite(item) }, modifier = Modifier.align(Alignment.TopEnd).size(36.dp)) {
                            Icon(
                                if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (favorite) "取消收藏" else "收藏",
                                tint = if (favorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}
