package com.example.jumai.ui.screens.personalcenter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.jumai.data.model.AppVersion
import com.example.jumai.ui.theme.WebColors
import com.example.jumai.update.AutoUpdateService
import com.example.jumai.update.UpdateState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so the items stack inside the caller's column and the version row can
 * use weight.
 */
@Composable
fun ColumnScope.PersonalCenterSettingsContent(
    scope: CoroutineScope,
    onNavigateToFeedback: () -> Unit,
    snackbarHostState: SnackbarHostState,
    updateState: State<UpdateState>,
    autoUpdateService: AutoUpdateService
) {
    // Agreement and policy messages are shown through a suspending snackbar call, which is why
    // each click launches a coroutine instead of calling directly.
    SettingItem(
        icon = Icons.Default.Description,
        title = "用户协议",
        onClick = { scope.launch { showUserAgreement(snackbarHostState) } }
    )
    // The 56dp start inset equals the 16dp row padding plus the 24dp icon and 16dp spacer, so the
    // divider lines up under the titles rather than the icons.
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
        // Weight 1f lets the label column take all leftover width, pushing the update button to
        // the trailing edge whatever the version text length.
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
            // Reading updateState.value here subscribes this composable to the state, so the
            // spinner and icon swap automatically when a check starts or ends; only the Checking
            // state shows the spinner.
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
