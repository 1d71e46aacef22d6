/*
 * Builds the personal-center ("我的") screen plus suspend helpers that a settings page reuses.
 * PersonalCenterScreen collects the current user and the update state, and owns one
 * SnackbarHostState and one coroutine scope. It hands these down to the settings group and
 * settings content, whose rows launch the helpers in that scope. An update check runs from the
 * button through checkForUpdate into autoUpdateService.checkManually. The resulting updateState
 * change restarts the screen's LaunchedEffect, which calls showUpdateCheckResult to show a
 * snackbar for Latest or Error and then resets the state. The one-argument checkForUpdate instead
 * waits on the state flow itself for the outcome.
 */
package com.example.jumai.ui.screens.personalcenter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jumai.MyApplication
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AppVersion
import com.example.jumai.data.repository.UserRepository
import com.example.jumai.ui.components.MutexPlaybackToggle
import com.example.jumai.ui.components.VolumeControlComponent
import com.example.jumai.ui.theme.WebColors
import com.example.jumai.update.AutoUpdateService
import com.example.jumai.update.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Lower settings block: agreement, privacy, feedback and a version row with an update button.
 * updateState is passed as a State, so reading .value here recomposes this block when the check
 * status changes.
 */
@Composable
fun ColumnScope.PersonalCenterSettingsContent(
    scope: CoroutineScope,
    onNavigateToFeedback: () -> Unit,
    snackbarHostState: SnackbarHostState,
    updateState: State<UpdateState>,
    autoUpdateService: AutoUpdateService
) {
    SettingItem(
        icon = Icons.Default.Description,
        title = "用户协议",
        onClick = { scope.launch { showUserAgreement(snackbarHostState) } }
    )
    // The 56dp start inset equals 16dp row padding + 24dp icon + 16dp spacer, which lines the
    // divider up with the row titles.
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 0.dp))
    SettingItem(
        icon = Icons.Default.PrivacyTip,
        title = "隐私政策",
        onClick = { scope.launch { showPrivacyPolicy(snackbarHostState) } }
    )

    HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 0.dp))

    // 反馈与建议
    SettingItem(
        icon = Icons.Default.Feedback,
        title = "反馈与建议",
        onClick = onNavigateToFeedback
    )

    HorizontalDivider(modifier = Modifier.padding(start = 56.dp, end = 0.dp))

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = "版本号",
            modifier = Modifier.size(24.dp),
            tint = WebColors.primaryBlue
        )
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "版本号",
                fontSize = 16.sp)
            Text(
                text = "v${AppVersion.CURRENT_VERSION.versionName}",
                fontSize = 13.sp,
                color = Color.Gray
            )
        }

        // 检查更新按钮
        IconButton(
            onClick = { scope.launch { checkForUpdate(snackbarHostState, autoUpdateService, updateState) } },
            modifier = Modifier.size(40.dp)
        ) {
            // While a check is running, a spinner replaces the icon. The button stays clickable,
            // and checkForUpdate then only shows a notice.
            if (updateState.value is UpdateState.Checking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = WebColors.primaryBlue,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Update,
                    contentDescription = "检查更新",
                    modifier = Modifier.size(20.dp),
                    tint = WebColors.primaryBlue
                )
            }
        }
    }
}

/**
 * Upper settings block: playback-mode toggle, favorites category management and volume, all
 * reading the shared userPreferences.
 */
@Composable
private fun ColumnScope.PersonalCenterSettingsGroup(
    userPreferences: UserPreferences,
    scope: CoroutineScope,
    onNavigateToCategoryManagement: () -> Unit,
    snackbarHostState: SnackbarHostState
) {
    MutexPlaybackToggle(
        modifier = Modifier.fillMaxWidth(),
        userPreferences = userPreferences,
        onToggleChange = { enabled ->
            scope.launch {
                // enabled = true means exclusive playback; the snackbar reports the mode just
                // chosen.
                val message = if (enabled) {
                    "已启用互斥播放：音乐和音效只能播放一个"
                } else {
                    "已启用混音播放：音乐和音效可同时播放"
                }
                snackbarHostState.showSnackbar(message)
            }
        }
    )

    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

    SettingItem(
        icon = Icons.Default.Favorite,
        title = "收藏分类管理",
        subtitle = "管理收藏页面顶部分类栏目",
        onClick = onNavigateToCategoryManagement
    )

    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

    VolumeControlComponent(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        userPreferences = userPreferences,
        onVolumeChange = { }
    )
}

/**
 * Bottom bar for this screen. "我的" is the selected item with an empty click because the user is
 * already here, and the other four items delegate to their callbacks.
 */
@Composable
private fun RowScope.PersonalCenterNavigationBarContent(
    onNavigateToHome: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToMusic: () -> Unit,
    onNavigateToZhenghua: () -> Unit
) {
    NavigationBarItem(
        icon = { Icon(Icons.Default.Home, contentDescription = "首页") },
        label = { Text("首页") },
        selected = false,
        onClick = onNavigateToHome
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.Favorite, contentDescription = "收藏页") },
        label = { Text("收藏页") },
        selected = false,
        onClick = onNavigateToFavorites
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.MusicNote, contentDescription = "音乐") },
        label = { Text("音乐") },
        selected = false,
        onClick = onNavigateToMusic
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.LocalFireDepartment, contentDescription = "正滑") },
        label = { Text("正滑") },
        selected = false,
        onClick = onNavigateToZhenghua
    )
    NavigationBarItem(
        icon = { Icon(Icons.Default.Person, contentDescription = "我的") },
        label = { Text("我的") },
        selected = true,
        onClick = { }
    )
}

/**
 * logout is awaited before onLogout runs, so the callback sees the logged-out repository. If
 * logout throws, onLogout is skipped and the exception reaches the launching scope.
 */
suspend fun logoutAndNotify(
    repository: UserRepository,
    onLogout: () -> Unit
) {
    repository.logout()
    onLogout()
}

/**
 * The state is read once at call time. A check already in progress gets only a notice instead of a
 * second checkManually call. The outcome is delivered through updateState rather than returned.
 */
internal suspend fun checkForUpdate(
    snackbarHostState: SnackbarHostState,
    autoUpdateService: AutoUpdateService,
    updateState: State<UpdateState>
) {
    if (updateState.value is UpdateState.Checking) {
        snackbarHostState.showSnackbar("正在检查更新...")
    } else {
        autoUpdateService.checkManually()
    }
}

/**
 * showSnackbar suspends until the message is dismissed, so the launched coroutine lives that long.
 */
internal suspend fun showUserAgreement(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("即将打开用户协议")
}

internal suspend fun showPrivacyPolicy(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("即将打开隐私政策")
}

/**
 * 检查更新（设置页用）：与个人中心相同，读取 AutoUpdateService 当前的更新状态
 */
internal suspend fun checkForUpdate(snackbarHostState: SnackbarHostState) {
    // Overload for callers without a composed State. It wraps the service's flow in an anonymous
    // State whose value reads the flow live on each access.
    val service = MyApplication.autoUpdateService
    checkForUpdate(snackbarHostState, service, object : State<UpdateState> {
        override val value: UpdateState get() = service.updateState.value
    })
    // 这次检查的结果显示在本页
    showUpdateCheckResult(snackbarHostState, service, service.updateState.first {
        // first suspends until the state is Latest, Error or UpdateAvailable, skipping Checking
        // and anything else. It returns at once if the current value already matches.
        it is UpdateState.Latest || it is UpdateState.Error || it is UpdateState.UpdateAvailable
    })
}

/** 手动检查的结果告诉用户；发现新版本时由更新对话框显示 */
private suspend fun showUpdateCheckResult(snackbarHostState: SnackbarHostState, autoUpdateService: AutoUpdateService, state: UpdateState) {
    // Only Latest and Error produce a snackbar. resetState runs after the snackbar is dismissed,
    // because showSnackbar suspends, so the same result is not reported again once the state moves
    // on.
    when (state) {
        is UpdateState.Latest -> {
            snackbarHostState.showSnackbar("已是最新版本 v${AppVersion.CURRENT_VERSION.versionName}")
            autoUpdateService.resetState()
        }
        is UpdateState.Error -> {
            snackbarHostState.showSnackbar("检查更新失败: ${state.message}")
            autoUpdateService.resetState()
        }
        else -> {}
    }
}

/**
 * This only shows a notice; the feedback page itself is reached from the personal center.
 */
internal suspend fun showFeedback(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("请在个人中心的“反馈与建议”中提交")
}

/** 一行设置：图标、标题、可选的说明，可点击时整行可点 */
@Composable
internal fun SettingItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null
) {
    // The click is attached only when onClick is given, and before padding, so the touch area
    // covers the whole padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the title text already labels the row.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = WebColors.primaryBlue)
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, fontSize = 16.sp)
            if (subtitle != null) {
                Text(text = subtitle, fontSize = 13.sp, color = Color.Gray)
            }
        }
    }
}

/**
 * 个人中心：当前用户、播放与收藏分类设置、协议与隐私、反馈、版本与检查更新、退出登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalCenterScreen(
    onNavigateToHome: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToMusic: () -> Unit,
    onNavigateToZhenghua: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onNavigateToCategoryManagement: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onLogout: () -> Unit
) {
    // Screen entry point; all navigation is delegated to the callbacks passed in.
    val context = LocalContext.current
    val userPreferences = MyApplication.userPreferences
    // Remembered so one repository, built from the application context, survives recompositions.
    val repository = remember { UserRepository(context.applicationContext, userPreferences) }
    // user is null until the repository flow emits, so "未登录" shows first.
    val user by repository.getCurrentUser().collectAsState(initial = null)
    val autoUpdateService = MyApplication.autoUpdateService
    // Kept as a State instead of a delegate so it can be handed to checkForUpdate and the settings
    // content, which read .value themselves.
    val updateState = autoUpdateService.updateState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on the state value, so every change cancels the previous run and handles the new
    // state. For example, Latest shows a snackbar and then resets, and the reset value restarts
    // the effect with nothing to show.
    LaunchedEffect(updateState.value) { showUpdateCheckResult(snackbarHostState, autoUpdateService, updateState.value) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的", fontWeight = FontWeight.Bold) },
                actions = {
                    IconButton(onClick = onNavigateToSettings) { Icon(Icons.Default.Settings, contentDescription = "设置") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            NavigationBar {
                // Passes only the four outbound destinations; the selected "我的" item needs no
                // callback.
                PersonalCenterNavigationBarContent(onNavigateToHome, onNavigateToFavorites, onNavigateToMusic, onNavigateToZhenghua)
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            Card(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(40.dp), tint = WebColors.primaryBlue)
                    Spacer(Modifier.width(16.dp))
                    // Copied into a local so the null check can smart-cast; the delegated property
                    // cannot be smart-cast.
                    val current = user
                    if (current != null) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(current.username, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(current.level.displayName, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Navigation after logout belongs to the main thread.
                        OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { logoutAndNotify(repository, onLogout) } }) { Text("退出登录") }
                    } else {
                        Text("未登录", fontSize = 18.sp, modifier = Modifier.weight(1f))
                        Button(onClick = onNavigateToLogin) { Text("登录") }
                    }
                }
            }
            // Order on screen: user card, settings group, full-width divider, then the
            // agreement/feedback/version block.
            PersonalCenterSettingsGroup(userPreferences, scope, onNavigateToCategoryManagement, snackbarHostState)
            HorizontalDivider()
            PersonalCenterSettingsContent(scope, onNavigateToFeedback, snackbarHostState, updateState, autoUpdateService)
        }
    }
}
