/*
 * Builds the settings screen as a Scaffold with a back-arrow top bar, a snackbar host and a column
 * of setting rows. SettingsScreen creates one SnackbarHostState and a coroutine scope bound to its
 * composition, and hands both to SettingsColumnContent. The Column then calls that content object.
 * Each clickable row launches its personal-center helper on that scope with the shared snackbar
 * state, and the coroutines are cancelled when the screen leaves composition.
 */
package com.example.jumai.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.jumai.ui.screens.personalcenter.SettingItem
import com.example.jumai.ui.screens.personalcenter.checkForUpdate
import com.example.jumai.ui.screens.personalcenter.showFeedback
import com.example.jumai.ui.screens.personalcenter.showPrivacyPolicy
import com.example.jumai.ui.screens.personalcenter.showUserAgreement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置列表列内容
 *
 * 主列内的 5 条设置项（版本号、用户协议、隐私政策、反馈与建议、检查更新），
 * 通过 invoke operator 提供 composable 内容。
 */
internal class SettingsColumnContent(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * invoke is a ColumnScope extension declared as a member, so it resolves only where this
     * object and a ColumnScope are both receivers, as in with(content) inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // This row has no onClick, and its version text is a literal.
        SettingItem(icon = Icons.Default.Info, title = "版本号", subtitle = "v1.0.0")
        // Every divider here uses the same 56.dp start inset.
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        // remember(scope) returns the same lambda instance on each recomposition while the scope
        // is unchanged, so SettingItem gets a stable onClick; the three rows below follow the same
        // pattern.
        SettingItem(
            icon = Icons.Default.Description,
            title = "用户协议",
            onClick = remember(scope) { { scope.launch { showUserAgreement(snackbarHostState) } } }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        SettingItem(
            icon = Icons.Default.PrivacyTip,
            title = "隐私政策",
            onClick = remember(scope) { { scope.launch { showPrivacyPolicy(snackbarHostState) } } }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        SettingItem(
            icon = Icons.Default.Feedback,
            title = "反馈与建议",
            onClick = remember(scope) { { scope.launch { showFeedback(snackbarHostState) } } }
        )
        HorizontalDivider(modifier = Modifier.padding(start = 56.dp))
        SettingItem(
            icon = Icons.Default.Update,
            title = "检查更新",
            onClick = remember(scope) { { scope.launch { checkForUpdate(snackbarHostState) } } }
        )
    }
}

/**
 * 设置：版本号、用户协议、隐私政策、反馈与建议、检查更新
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigateBack: () -> Unit) {
    // Remembered without keys, so it is created once per composition; the content object and
    // SnackbarHost share this one instance.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed only on scope, because snackbarHostState never changes within this composition.
    val content = remember(scope) { SettingsColumnContent(scope, snackbarHostState) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // with(content) supplies the dispatch receiver and the Column lambda supplies
            // ColumnScope, which lets invoke() resolve.
            with(content) { invoke() }
        }
    }
}
