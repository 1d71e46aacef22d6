/*
 * Shows the favorite sound effects as a grid. The user can filter them by category, play one by
 * tapping it, and in edit mode select several to delete, move or set looping on. All data comes
 * from FavoritesViewModel, whose flows are collected as Compose state at the top of
 * FavoritesScreen and passed down to the stateless EditToolbar, CategoryFilter, FavoritesGrid,
 * FavoriteCard and EmptyFavorites. Every user action goes back up as a lambda that calls a
 * ViewModel method. Only the open/closed state of the two dialogs and the id of a single card
 * being moved live in the screen itself. The category filter passes the string "all" where the
 * ViewModel uses null, and the screen converts between the two.
 */
package com.example.jumai.ui.screens.favorites

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HeartBroken
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import com.example.jumai.data.model.CustomCategory
import com.example.jumai.player.AudioPlayer
import com.example.jumai.ui.components.CategorySelectorDialog
import com.example.jumai.ui.components.GridColumnsSelectorDialog
import com.example.jumai.ui.theme.GradientColors
import com.example.jumai.ui.theme.WebColors

/**
 * ⭐ 收藏音效页面
 *
 * 功能：
 * - 分类筛选器（全部、内置分类、新增分类）
 * - 多选模式：支持全选、删除、批量移动、批量循环播放
 * - 列数选择器
 * - 空状态：引导用户去首页收藏
 *
 * @param onNavigateBack 返回回调
 * @param onNavigateToHome 导航到主页回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onNavigateBack: () -> Unit,
    onNavigateToHome: () -> Unit
) {
    // The same context serves three uses: it is passed to AudioPlayer.initialize, its
    // applicationContext is given to the ViewModel factory, and it is used for the looping Toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 初始化音频播放器
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time FavoritesScreen enters composition, not on
        // every recomposition.
        AudioPlayer.initialize(context)
    }

    // 创建 ViewModel 实例
    val viewModel = viewModel { FavoritesViewModel(context.applicationContext) }
    // collectAsState() with no initial value only compiles for a StateFlow, so favoritesList,
    // selectedCategoryId, isEditMode, selectedIds, currentPlayingId and audioLoopingIds are
    // StateFlows that already hold a value.
    val favoritesList by viewModel.favoritesList.collectAsState()
    val selectedCategory by viewModel.selectedCategoryId.collectAsState()
    // customCategories is a plain Flow, so an initial value is required; until its first emission
    // the filter has only the "all" option and shows the empty-category hint.
    val customCategories by viewModel.customCategories.collectAsState(initial = emptyList())
    val isEditMode by viewModel.isEditMode.collectAsState()
    val selectedIds by viewModel.selectedIds.collectAsState()
    val currentPlayingId by viewModel.currentPlayingId.collectAsState()
    // gridColumns also needs an initial value; 5 is used until the stored column count arrives,
    // and 5 is also the count whose sizes the grid and card tables use as their fallback.
    val gridColumns by viewModel.gridColumns.collectAsState(initial = 5)
    val audioLoopingIds by viewModel.audioLoopingIds.collectAsState()
    // Called directly during composition rather than collected, so it is recomputed on every
    // recomposition of this screen (for example when selectedIds or audioLoopingIds change). It
    // yields true, false or null, and both the Toast effect and the toolbar branch on those three
    // values.
    val selectedLoopingState = viewModel.getSelectedLoopingState()

    // 循环播放反馈提示（循环设置变化时触发）
    val lastLoopingState = remember { mutableStateOf<Boolean?>(null) }
    // Restarts only when the derived looping state changes, whatever caused the change, and only
    // announces it while editing with a non-empty selection. A null state produces no message and
    // leaves lastLoopingState untouched. So a sequence true, then null, then true toasts only
    // once, because the second true equals the value already recorded.
    LaunchedEffect(selectedLoopingState) {
        if (isEditMode && selectedIds.isNotEmpty() && selectedLoopingState != lastLoopingState.value) {
            val message = when (selectedLoopingState) {
                true -> "已为选中的 ${selectedIds.size} 个音效开启循环播放"
                false -> "已为选中的 ${selectedIds.size} 个音效关闭循环播放"
                null -> null
            }
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                // The announced value is recorded only after a Toast is shown, so later restarts
                // compare against the last value the user was actually told about.
                lastLoopingState.value = selectedLoopingState
            }
        }
    }

    // 列数选择对话框状态
    var showLayoutDialog by remember { mutableStateOf(false) }

    // 分类选择对话框状态
    var showCategorySelectorDialog by remember { mutableStateOf(false) }
    // Non-null means the category dialog was opened by a long press on one card and applies to
    // that card only. Null means the dialog was opened from the toolbar and applies to the whole
    // selection. The dialog's callbacks reset it to null.
    var movingAudioId by remember { mutableStateOf<Int?>(null) }

    // The top bar holds the title, the back button, the edit/done toggle and the layout button.
    // The body stacks the edit toolbar (only in edit mode), the category filter and then either
    // the grid or the empty state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Favorite,
                            contentDescription = null,
                            tint = WebColors.dangerRed,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("收藏音效", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                },
                modifier = Modifier.height(52.dp),
                navigationIcon = {
                    IconButton(onClick = onNavigateBack, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Default.ArrowBack, "返回", modifier = Modifier.size(20.dp))
                    }
                },
                actions = {
                    // 编辑按钮
                    IconButton(
                        onClick = { viewModel.toggleEditMode() },
                        modifier = Modifier.size(36.dp)
                    ) {
                        // The same button enters and leaves edit mode; its icon, description and
                        // tint switch together on isEditMode (check and green while editing,
                        // pencil and blue otherwise).
                        Icon(
                            if (isEditMode) Icons.Default.Check else Icons.Default.Edit,
                            contentDescription = if (isEditMode) "完成" else "编辑",
                            tint = if (isEditMode) WebColors.successGreen else WebColors.primaryBlue,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    // 布局调整按钮
                    IconButton(
                        onClick = { showLayoutDialog = true },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = "调整布局",
                            modifier = Modifier.size(20.dp)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // 编辑模式工具栏
            if (isEditMode) {
                // The toolbar's move button only raises the dialog flag and leaves movingAudioId
                // null, so the dialog treats that move as a batch over selectedIds.
                EditToolbar(
                    selectedCount = selectedIds.size,
                    totalCount = favoritesList.size,
                    onSelectAll = { viewModel.selectAll() },
                    onDeselectAll = { viewModel.deselectAll() },
                    onDelete = { viewModel.deleteSelected() },
                    onMove = { showCategorySelectorDialog = true },
                    onSetLooping = { viewModel.setLoopingForSelected(it) },
                    selectedLoopingState = viewModel.getSelectedLoopingState()
                )
            }

            // 分类过滤条
            CategoryFilter(
                customCategories = customCategories,
                // The ViewModel's null is the "all" chip.
                selectedCategoryId = selectedCategory ?: "all",
                onCategorySelected = { viewModel.selectCategoryById(it.takeIf { id -> id != "all" }) }
            )

            // The empty state replaces the grid whenever the list is empty, while the category
            // filter above it stays visible and usable.
            if (favoritesList.isEmpty()) {
                EmptyFavorites(onNavigateToHome = onNavigateToHome)
            } else {
                // Tapping a card plays it outside edit mode and toggles its selection inside edit
                // mode. A long press records the card's id before raising the dialog flag, so when
                // the dialog composes its batchCount already reads 1.
                FavoritesGrid(
                    favorites = favoritesList,
                    gridColumns = gridColumns,
                    isEditMode = isEditMode,
                    selectedIds = selectedIds,
                    currentPlayingId = currentPlayingId,
                    audioLoopingIds = audioLoopingIds,
                    onItemClick = { viewModel.toggleSelection(it) },
                    onPlayClick = { viewModel.togglePlay(it) },
                    onLongClick = { audioId ->
                        movingAudioId = audioId
                        showCategorySelectorDialog = true
                    }
                )
            }
        }
    }

    // ====== 列数选择对话框 ======
    if (showLayoutDialog) {
        // The screen itself clears showLayoutDialog only in onDismiss; onColumnsSelected just
        // stores the new count through the ViewModel, and the grid picks it up through the
        // gridColumns flow.
        GridColumnsSelectorDialog(
            currentColumns = gridColumns,
            onDismiss = { showLayoutDialog = false },
            onColumnsSelected = { viewModel.setGridColumns(it) }
        )
    }

    // ====== 选择分类对话框 ======
    if (showCategorySelectorDialog) {
        // batchCount is 1 for a long-pressed card, otherwise the number of selected ids, e.g. 4
        // when four cards are selected from the toolbar. currentCategory passes the ViewModel's
        // nullable id unchanged. onConfirm clears movingAudioId but not
        // showCategorySelectorDialog; only onDismiss resets the flag here.
        CategorySelectorDialog(
            categories = customCategories,
            currentCategory = selectedCategory,
            batchCount = if (movingAudioId != null) 1 else selectedIds.size,
            onDismiss = {
                showCategorySelectorDialog = false
                movingAudioId = null
            },
            onConfirm = { newCategoryId ->
                if (movingAudioId != null) {
                    // movingAudioId is a delegated local var, so Kotlin cannot smart-cast it after
                    // the null check; the !! only restates the check made on the line above.
                    viewModel.moveToCategory(movingAudioId!!, newCategoryId)
                } else {
                    // Batch path: every currently selected id is moved to the chosen category by
                    // the ViewModel.
                    viewModel.moveSelectedToCategory(newCategoryId)
                }
                movingAudioId = null
            }
        )
    }
}

// ========== 编辑模式工具栏 ==========

/**
 * 编辑模式工具栏
 *
 * 功能：
 * - 已选择 N 项
 * - 全选 / 取消全选
 * - 批量循环播放（下拉菜单）
 * - 批量移动分类
 * - 批量删除
 */
@Composable
internal fun EditToolbar(
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    onSetLooping: (Boolean) -> Unit,
    selectedLoopingState: Boolean?
) {
    // Remembered inside the toolbar, so the menu's open state survives recompositions but resets
    // whenever the toolbar leaves composition, e.g. when edit mode ends.
    val showLoopingDropdown = remember { mutableStateOf(false) }

    // A tinted, elevated strip that sets the toolbar apart from the filter and grid below it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
        tonalElevation = 4.dp
    ) {
        // SpaceBetween pins the selection count to the left edge and the action group to the
        // right; the action group scrolls horizontally when it does not fit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左侧：选择计数
            Text(
                text = "已选择 $selectedCount 项",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )

            // 右侧：操作按钮组（窄屏上可横向滚动）
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 全选 / 取消全选
                TextButton(
                    onClick = { if (selectedCount == totalCount) onDeselectAll() else onSelectAll() },
                    modifier = Modifier.height(32.dp)
                ) {
                    // The select-all button decides by comparing counts: when every item is
                    // selected it deselects all, otherwise it selects all. With zero favorites, 0
                    // == 0, so it shows the deselect label.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Icon(
                            Icons.Default.SelectAll,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        // The label uses the same equality test as the click, so the text always
                        // names the action the tap will perform.
                        Text(
                            text = if (selectedCount == totalCount) "全不选" else "全选",
                            fontSize = 13.sp
                        )
                    }
                }

                // 批量循环播放按钮（下拉菜单）
                Box {
                    // Disabled when nothing is selected. The container is blue when the selection
                    // has a definite looping state (true or false) and gray when the state is
                    // null, and the label below shows the same three cases.
                    Button(
                        onClick = { showLoopingDropdown.value = true },
                        modifier = Modifier.height(32.dp),
                        enabled = selectedCount > 0,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when (selectedLoopingState) {
                                true -> WebColors.primaryBlue
                                false -> WebColors.primaryBlue
                                null -> Color.Gray
                            }
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            androidx.compose.material3.Icon(
                                Icons.Default.Repeat,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            // Maps the state to a label: true gives "设为循环", false gives "设为不循环",
                            // null gives the neutral "循环播放".
                            Text(
                                text = when (selectedLoopingState) {
                                    true -> "设为循环"
                                    false -> "设为不循环"
                                    null -> "循环播放"
                                },
                                fontSize = 12.sp
                            )
                            androidx.compose.material3.Icon(
                                Icons.Default.ArrowDropDown,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }

                    // 循环播放下拉菜单
                    DropdownMenu(
                        expanded = showLoopingDropdown.value,
                        onDismissRequest = { showLoopingDropdown.value = false }
                    ) {
                        // Turns looping on for the whole selection through onSetLooping(true),
                        // then closes the menu. The resulting state change is what triggers the
                        // screen's Toast.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "设为循环播放",
                                    fontSize = 14.sp
                                )
                            },
                            leadingIcon = {
                                androidx.compose.material3.Icon(
                                    Icons.Default.Repeat,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            onClick = {
                                onSetLooping(true)
                                showLoopingDropdown.value = false
                            },
                            modifier = Modifier.height(40.dp)
                        )
                        // The mirror of the item above: it passes false, then closes the menu.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "设为不循环播放",
                                    fontSize = 14.sp
                                )
                            },
                            leadingIcon = {
                                androidx.compose.material3.Icon(
                                    Icons.Default.Repeat,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp)
                                )
                            },
                            onClick = {
                                onSetLooping(false)
                                showLoopingDropdown.value = false
                            },
                            modifier = Modifier.height(40.dp)
                        )
                    }
                }

                // 移动分类按钮
                Button(
                    onClick = onMove,
                    modifier = Modifier.height(32.dp),
                    enabled = selectedCount > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = WebColors.primaryBlue),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    // The move button is enabled only with a selection, and onMove opens the
                    // screen's category dialog in batch mode.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Icon(
                            Icons.Default.DriveFileMove,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("移动分类", fontSize = 12.sp)
                    }
                }

                // 删除按钮
                Button(
                    onClick = onDelete,
                    modifier = Modifier.height(32.dp),
                    enabled = selectedCount > 0,
                    colors = ButtonDefaults.buttonColors(containerColor = WebColors.dangerRed),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    // Delete calls onDelete straight from the click, removing every selected
                    // favorite through the ViewModel; it is disabled while the selection is empty.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Icon(
                            Icons.Default.Delete,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text("删除", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// ========== 分类过滤条 ==========

/**
 * 分类过滤芯片栏
 *
 * - 从 CustomCategory 列表构建分类选项（仅可见分类）
 * - 只有"全部"时显示简洁提示
 */
@Composable
internal fun CategoryFilter(
    customCategories: List<CustomCategory>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit
) {
    // 获取可见的自定义分类列表
    val visibleCategories = customCategories.filter { it.isVisible }

    // Builds the chip list in a fixed order: "全部" with a null id, then built-in categories, then
    // purely custom ones, all taken from the visible categories only. Example: visible entries
    // A(WELCOME), B(WELCOME), C(null) give [null to 全部, A.id to A's name, C.id to C's name].
    val categoryOptions = buildList<Pair<String?, String>> {
        add(null to "全部") // 全部放在最前面
        // 内置分类（每个内置分类只保留一项）
        val builtInCategories = visibleCategories
            .filter { it.category != null && it.category != AudioCategory.ALL }
            .distinctBy { it.category }
            .map { it.id to it.displayName }
        // distinctBy keeps only the first visible entry per built-in category, so B in the example
        // is dropped. Entries whose category is ALL are excluded because the null "全部" chip
        // already covers them.
        addAll(builtInCategories)
        // 纯自定义分类（没有匹配到内置分类的）
        val customOnly = visibleCategories
            .filter { it.category == null }
            .map { it.id to it.displayName }
        // Entries with a null category are never removed as duplicates, so two custom categories
        // with the same display name both appear.
        addAll(customOnly)
    }

    // A size of 1 means only the "all" chip exists, e.g. no visible categories or none loaded yet;
    // the hint replaces the row and the early return skips the LazyRow.
    if (categoryOptions.size <= 1) {
        // 只有"全部"分类时显示简洁标识
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无分类",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        return
    }

    // 水平滚动分类条
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally)
    ) {
        // Each Pair is destructured into a nullable id and a display name. The null id is matched
        // against the "all" sentinel, and any other id is matched directly against
        // selectedCategoryId.
        items(categoryOptions) { (catId, catName) ->
            val isSelected = if (catId == null) selectedCategoryId == "all" else selectedCategoryId == catId

            // Clicks report catId ?: "all", so tapping 全部 sends "all", which the screen turns back
            // into null before calling selectCategoryById.
            Surface(
                onClick = { onCategorySelected(catId ?: "all") },
                shape = RoundedCornerShape(16.dp),
                color = if (isSelected) WebColors.primaryBlue else MaterialTheme.colorScheme.surfaceVariant,
                shadowElevation = if (isSelected) 3.dp else 0.dp
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                        .height(28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the selected chip gets the check mark and the white text, so it stands
                    // out from the others as well as by color.
                    if (isSelected) {
                        Icon(Icons.Default.Check, "已选", modifier = Modifier.size(12.dp), tint = Color.White)
                        Spacer(Modifier.width(2.dp))
                    }
                    Text(
                        text = catName,
                        color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// ========== 收藏网格 ==========

/**
 * 收藏音效网格（按自定义列数显示）
 *
 * - 使用音效 id 作为 key 稳定列表项标识
 * - 使用 remember 缓存列配置
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FavoritesGrid(
    favorites: List<AudioEffect>,
    gridColumns: Int,
    isEditMode: Boolean,
    selectedIds: Set<Int>,
    currentPlayingId: Int?,
    audioLoopingIds: Set<Int>,
    onItemClick: (Int) -> Unit,
    onPlayClick: (Int) -> Unit,
    onLongClick: (Int) -> Unit
) {
    // 使用 remember 缓存列配置，避免每次重组重新创建
    val gridColumnsConfig = remember(gridColumns) {
        // Keyed on gridColumns, so a new GridCells.Fixed is created only when the column count
        // changes, not on every recomposition.
        val cols = gridColumns
        GridCells.Fixed(cols)
    }
    // 根据列数确定间距
    val horizontalSpacing = when (gridColumns) {
        // Spacing shrinks as columns grow: 3 gives 8dp, 4 gives 7dp, 5 gives 6dp and 6 gives 5dp;
        // any other count falls back to the 5-column value of 6dp. The vertical table below uses
        // the same numbers.
        3 -> 8.dp; 4 -> 7.dp; 5 -> 6.dp; 6 -> 5.dp; else -> 6.dp
    }
    val verticalSpacing = when (gridColumns) {
        3 -> 8.dp; 4 -> 7.dp; 5 -> 6.dp; 6 -> 5.dp; else -> 6.dp
    }

    // Fixed columns split the width evenly, and each card's aspectRatio(1f) makes the cells
    // square.
    LazyVerticalGrid(
        columns = gridColumnsConfig,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing)
    ) {
        // Keying by audio id keeps each card's item state with its audio when the list is filtered
        // or reordered. Lazy grids reject duplicate keys, so ids in favorites must be unique.
        // FavoriteCard repeats the edit-mode check on click, so both layers branch the same way.
        items(
            favorites,
            key = { it.id }
        ) { audio ->
            FavoriteCard(
                audio = audio,
                gridColumns = gridColumns,
                isEditMode = isEditMode,
                isSelected = audio.id in selectedIds,
                isPlaying = audio.id == currentPlayingId,
                isLooping = audio.id in audioLoopingIds,
                onItemClick = {
                    if (isEditMode) onItemClick(audio.id)
                    else onPlayClick(audio.id)
                },
                onPlayClick = { onPlayClick(audio.id) },
                onLongClick = { onLongClick(audio.id) }
            )
        }
    }
}

// ========== 收藏卡片 ==========

/**
 * 收藏音效卡片
 *
 * - 使用 remember 缓存分类颜色计算结果
 * - 尺寸随列数变化
 * - 正在播放时显示彩虹渐变边框
 * - 循环播放的音效显示循环标记
 *
 * @param audio 音效数据
 * @param gridColumns 网格列数
 * @param isEditMode 是否编辑模式
 * @param isSelected 是否选中
 * @param isPlaying 是否正在播放
 * @param isLooping 是否循环播放
 * @param onItemClick 点击回调
 * @param onPlayClick 播放回调
 * @param onLongClick 长按回调
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteCard(
    audio: AudioEffect,
    gridColumns: Int,
    isEditMode: Boolean,
    isSelected: Boolean,
    isPlaying: Boolean,
    isLooping: Boolean,
    onItemClick: () -> Unit,
    onPlayClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // 使用 remember 缓存分类颜色，避免重复 when 计算
    val categoryColor = remember(audio.id) { getCategoryColor(audio.category) }

    // 根据列数计算动态尺寸
    val cardPadding = when (gridColumns) {
        // Size tables indexed by column count. With 4 columns: 8dp padding, a 36dp icon circle,
        // 18sp icon text, 10sp name, 9sp category text and 5dp/1.5dp tag padding. Counts outside 3
        // to 6 reuse the 5-column values.
        3 -> 10.dp; 4 -> 8.dp; 5 -> 6.dp; 6 -> 4.dp; else -> 6.dp
    }
    val iconSize = when (gridColumns) {
        3 -> 40.dp; 4 -> 36.dp; 5 -> 32.dp; 6 -> 28.dp; else -> 32.dp
    }
    val iconTextSize = when (gridColumns) {
        3 -> 20.sp; 4 -> 18.sp; 5 -> 16.sp; 6 -> 14.sp; else -> 16.sp
    }
    val nameTextSize = when (gridColumns) {
        3 -> 11.sp; 4 -> 10.sp; 5 -> 9.sp; 6 -> 8.sp; else -> 9.sp
    }
    val categoryTextSize = when (gridColumns) {
        3 -> 10.sp; 4 -> 9.sp; 5 -> 8.sp; 6 -> 7.sp; else -> 8.sp
    }
    val categoryPadding = when (gridColumns) {
        3 -> PaddingValues(horizontal = 6.dp, vertical = 2.dp)
        4 -> PaddingValues(horizontal = 5.dp, vertical = 1.5.dp)
        5 -> PaddingValues(horizontal = 4.dp, vertical = 1.dp)
        6 -> PaddingValues(horizontal = 3.dp, vertical = 0.5.dp)
        else -> PaddingValues(horizontal = 4.dp, vertical = 1.dp)
    }

    // 编辑模式下点击切换选中；非编辑模式下点击直接播放，长按触发长按回调
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // 正在播放时显示彩虹渐变边框
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (isPlaying) {
                        // The gradient border is added only while this card is playing; otherwise
                        // the plain Modifier leaves the chain unchanged.
                        Modifier.border(
                            width = 2.dp,
                            brush = GradientColors.rainbowGradient,
                            shape = RoundedCornerShape(8.dp)
                        )
                    } else Modifier
                )
                .combinedClickable(
                    onLongClick = {
                        if (!isEditMode) {
                            // Long press is ignored in edit mode; outside it, this opens the
                            // screen's category dialog for this single card.
                            onLongClick()
                        }
                    },
                    onClick = {
                        if (isEditMode) {
                            // In edit mode a tap only toggles selection and never starts playback.
                            onItemClick()
                        } else {
                            // Outside edit mode a tap goes to togglePlay, so tapping the playing
                            // card again reaches the same method.
                            onPlayClick()
                        }
                    }
                ),
            shape = RoundedCornerShape(8.dp),
            color = when {
                // Selection takes precedence over playback: a card that is both selected and
                // playing gets the 0.15-alpha tint, not the 0.08 one.
                isSelected -> WebColors.primaryBlue.copy(alpha = 0.15f)
                isPlaying -> WebColors.primaryBlue.copy(alpha = 0.08f)
                else -> MaterialTheme.colorScheme.surface
            },
            tonalElevation = if (isPlaying) 4.dp else 1.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(cardPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // 图标（正在播放时使用蓝色渐变背景）
                Box(
                    modifier = Modifier
                        .size(iconSize)
                        .clip(CircleShape)
                        .background(
                            if (isPlaying) {
                                // While playing, the icon circle uses the shared blue gradient
                                // instead of the category colors.
                                GradientColors.blueGradient
                            } else {
                                // When not playing, the background fades from 20% to 10% of the
                                // category color, top to bottom.
                                Brush.verticalGradient(
                                    colors = listOf(
                                        categoryColor.copy(alpha = 0.2f),
                                        categoryColor.copy(alpha = 0.1f)
                                    )
                                )
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is a string drawn as text, so its size follows iconTextSize rather
                    // than a dp image size.
                    Text(text = audio.icon, fontSize = iconTextSize)
                }

                // The name below uses a line height 2sp above its font size, e.g. 10sp text gets
                // 12sp lines. It may wrap to two lines only at 4 or fewer columns, and is cut with
                // an ellipsis otherwise.
                Spacer(Modifier.height(4.dp))

                // 名称（正在播放时使用主蓝色，列数少时允许两行）
                Text(
                    text = audio.name,
                    color = if (isPlaying) WebColors.primaryBlue else MaterialTheme.colorScheme.onSurface,
                    fontSize = nameTextSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = (nameTextSize.value + 2).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (gridColumns <= 4) 2 else 1
                )

                // Any column count above 5, including 6, leaves out the category tag to save
                // vertical space in the smaller cells.
                Spacer(Modifier.height(2.dp))

                // 分类标签（列数较多时隐藏以节省空间）
                if (gridColumns <= 5) {
                    // The tag is tinted with the same per-id cached category color as the icon
                    // background, at 15% alpha.
                    Surface(
                        shape = RoundedCornerShape(3.dp),
                        color = categoryColor.copy(alpha = 0.15f)
                    ) {
                        // Shows the built-in category's display name from the AudioEffect, in the
                        // full category color and on a single line.
                        Text(
                            text = audio.category.displayName,
                            modifier = Modifier.padding(categoryPadding),
                            color = categoryColor,
                            fontSize = categoryTextSize,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // 编辑模式选中标记
        if (isEditMode) {
            // Drawn after the Surface inside the Box, so it sits on top at the top-right corner:
            // filled blue with a check when selected, a faint gray circle otherwise.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) WebColors.primaryBlue else Color.Gray.copy(alpha = 0.3f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The check mark appears only inside a selected marker; unselected markers stay
                // empty.
                if (isSelected) {
                    Icon(Icons.Default.Check, "已选中", modifier = Modifier.size(12.dp), tint = Color.White)
                }
            }
        }

        // 循环标记（左上角小循环图标）
        if (!isEditMode && isLooping) {
            // The loop badge shows only outside edit mode, so during editing the top corners carry
            // just the selection marker.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(WebColors.primaryBlue.copy(alpha = 0.8f)),
                contentAlignment = Alignment.Center
            ) {
                // A 6dp icon inside a 10dp circle, placed top-left so it does not overlap the
                // edit-mode marker's corner.
                Icon(Icons.Default.RepeatOne, "循环播放", modifier = Modifier.size(6.dp), tint = Color.White)
            }
        }
    }
}

// ========== 空状态 ==========

/**
 * 空收藏状态提示
 */
@Composable
internal fun EmptyFavorites(onNavigateToHome: () -> Unit) {
    // Fills the space left below the filter bar and centers the message and button in it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // A large, faded icon marks the empty state at a glance above the two lines of text.
            Icon(
                Icons.Default.HeartBroken, null,
                modifier = Modifier.size(80.dp),
                tint = Color.Gray.copy(alpha = 0.4f)
            )
            Text(
                "暂无收藏音效",
                color = Color.Gray,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                "快去首页发现喜欢的音效吧",
                color = Color.Gray.copy(alpha = 0.7f),
                fontSize = 14.sp
            )
            Spacer(Modifier.height(8.dp))
            // The only action here hands navigation back to the caller through onNavigateToHome.
            Button(
                onClick = onNavigateToHome,
                colors = ButtonDefaults.buttonColors(
                    containerColor = WebColors.primaryBlue
                )
            ) {
                Text("回到首页")
            }
        }
    }
}

// ========== 工具函数 ==========

/**
 * 根据音效分类获取对应颜色
 */
private fun getCategoryColor(category: AudioCategory): Color = when (category) {
    // There is no else branch, so adding a value to AudioCategory stops this from compiling until
    // the value gets a color. ALL and MUSIC share primaryBlue.
    AudioCategory.ALL -> WebColors.primaryBlue
    AudioCategory.WELCOME -> WebColors.warningYellow
    AudioCategory.INTERACTION -> WebColors.successGreen
    AudioCategory.PK -> WebColors.dangerRed
    AudioCategory.WARMUP -> WebColors.purple
    AudioCategory.MUSIC -> WebColors.primaryBlue
}
