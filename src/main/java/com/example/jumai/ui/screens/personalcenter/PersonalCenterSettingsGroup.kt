package com.example.jumai.ui.screens.personalcenter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.jumai.data.local.UserPreferences
import com.example.jumai.ui.components.MutexPlaybackToggle
import com.example.jumai.ui.components.VolumeControlComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings rows separated by dividers; the toggle's snackbar runs in the caller's scope, so it can
 * outlive this recomposition.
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
                // The text reflects the new toggle value: true means music and sound effects are
                // exclusive, false means they mix.
                val message = if (enabled) {
                    "已启用互斥播放：音乐和音效只能播放一个"
                } else {
                    "已启用混音播放：音乐和音效可同时播放"
                }
                snackbarHostState.showSnackbar(message)
            }
        }
    )

    // The 56dp start inset leaves the divider clear of the icon column of the rows.
    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

    SettingItem(
        icon = Icons.Default.Favorite,
        title = "收藏分类管理",
        subtitle = "管理收藏页面顶部分类栏目",
        onClick = onNavigateToCategoryManagement
    )

    HorizontalDivider(modifier = Modifier.padding(start = 56.dp))

    // The volume callback is empty, so any volume change reaches the app only through the
    // UserPreferences passed in.
    VolumeControlComponent(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        userPreferences = userPreferences,
        onVolumeChange = { }
    )
}
