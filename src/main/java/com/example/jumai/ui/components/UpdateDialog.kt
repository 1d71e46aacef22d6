/*
 * Shows a forced update dialog for a newer app version. UpdateDialog collects three flows as
 * Compose state: the service's version info, its download state and the install permission state.
 * While the version info is null it draws nothing. Otherwise it opens a Dialog that back press and
 * outside taps cannot close, and builds an UpdateDialogCardContent for the card body on each
 * recomposition. That object lays out the title, the version card, the numbered change list, an
 * optional permission notice, download status and one action button chosen by the download state.
 * Buttons call back into startDownload or cancelDownload on the service, and the dialog only
 * redraws when the collected flows emit.
 */
package com.example.jumai.ui.components

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.jumai.MyApplication
import com.example.jumai.data.model.RemoteVersionInfo
import com.example.jumai.ui.theme.WebColors
import com.example.jumai.update.AutoUpdateService
import com.example.jumai.update.DownloadState
import com.example.jumai.update.PermissionState

/**
 * Holds the inputs for one recomposition: a snapshot of the version info and download state, plus
 * two callbacks into the service. permissionState is kept as a State rather than its value, so it
 * is read inside invoke, where the permission notice is decided.
 */
private class UpdateDialogCardContent(
    private val info: RemoteVersionInfo,
    private val state: DownloadState,
    private val onUpdateClick: () -> Unit,
    private val onCancelDownload: () -> Unit,
    private val permissionState: State<PermissionState>,
) {
    /**
     * Declared as an operator extension on ColumnScope so that the caller can run it with
     * with(content) { invoke() } inside a Card, which supplies the ColumnScope receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        return Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // 标题区
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The outer Row has only this one child, so SpaceBetween leaves the icon and title
                // at the start edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = WebColors.primaryBlue
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "新版本可用",
                        color = WebColors.primaryBlue,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // 版本信息卡片
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = WebColors.primaryBlue.copy(alpha = 0.1f)
                ),
                content = { updateDialogBody(info) }
            )

            Spacer(Modifier.height(16.dp))

            // 更新内容标题
            Text(
                text = "更新内容",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(8.dp))

            // 更新内容列表（可滚动）
            if (info.updateContent.isNotEmpty()) {
                // heightIn caps the list at 150dp and verticalScroll lets longer lists scroll
                // there, so the buttons below stay on screen; short lists take only their own
                // height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 150.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Numbers count from one, so the first item shows "1.". The number has a fixed
                    // 18dp width and the text takes the rest of the row through weight(1f), so
                    // wrapped lines stay aligned.
                    info.updateContent.forEachIndexed { index, item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // 序号
                            Text(
                                text = "${index + 1}.",
                                modifier = Modifier.width(18.dp),
                                color = WebColors.primaryBlue,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(Modifier.width(6.dp))
                            // 内容
                            Text(
                                text = item,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                lineHeight = 18.sp
                            )
                        }
                    }
                }
            } else {
                // An empty updateContent list shows this placeholder instead of the scroll area.
                Text(
                    text = "暂无更新内容说明",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Gray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(12.dp))

            // 权限提示（如果需要）
            val permState = permissionState.value
            // The notice appears only for Denied or Unknown; every other PermissionState hides it
            // together with its spacer.
            if (permState is PermissionState.Denied || permState is PermissionState.Unknown) {
                PermissionNoticeCard()
                Spacer(Modifier.height(16.dp))
            }

            // 下载进度（如果正在下载）
            if (state is DownloadState.Downloading) {
                // Downloading shows a bar and a percentage from state.progress, which
                // DownloadingProgress treats as 0 to 100.
                DownloadingProgress(progress = state.progress)
            } else if (state is DownloadState.Completed) {
                // For Completed, the button area below also shows this same text in place of a
                // button.
                Text(
                    text = "下载完成，准备安装...",
                    modifier = Modifier.fillMaxWidth(),
                    color = WebColors.successGreen,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            } else if (state is DownloadState.Error) {
                // Error shows its message here, and the button area below offers a retry.
                Text(
                    text = "下载失败: ${state.message}",
                    modifier = Modifier.fillMaxWidth(),
                    color = WebColors.dangerRed,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(16.dp))

            // 操作按钮
            Log.d("UpdateDialog", "🎯 按钮区域: downloadState类型 = ${state::class.simpleName}")

            // Picks one action per download state. Idle, Error and Cancelled all call
            // onUpdateClick, so starting, retrying and downloading again all go through
            // startDownload. Downloading calls onCancelDownload. Completed shows text only. The
            // else branch covers any other DownloadState subtype with a default download button
            // and logs a warning.
            when (state) {
                is DownloadState.Idle -> {
                    // 显示下载按钮
                    Log.d("UpdateDialog", "✅ 显示下载按钮 - Idle状态")
                    Button(
                        onClick = onUpdateClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WebColors.primaryBlue
                        ),
                        content = { UpdateNowLabel() }
                    )
                }

                is DownloadState.Downloading -> {
                    // 显示取消按钮
                    Button(
                        onClick = onCancelDownload,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Gray
                        ),
                        content = { CancelDownloadLabel() }
                    )
                }

                is DownloadState.Error -> {
                    // 显示重试按钮
                    Button(
                        onClick = onUpdateClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WebColors.primaryBlue
                        ),
                        content = { RetryLabel() }
                    )
                }

                is DownloadState.Completed -> {
                    // 显示完成状态
                    Log.d("UpdateDialog", "✅ 下载完成状态")
                    // No button is shown in this state, so the user has no control here for
                    // leaving the dialog.
                    Text(
                        text = "下载完成，准备安装...",
                        modifier = Modifier.fillMaxWidth(),
                        color = WebColors.successGreen,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }

                is DownloadState.Cancelled -> {
                    // 显示重新下载按钮
                    Log.d("UpdateDialog", "⚠️ 下载取消状态")
                    // A cancelled download offers the same start callback again, labelled as
                    // downloading again.
                    Button(
                        onClick = onUpdateClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WebColors.primaryBlue
                        ),
                        content = { DownloadAgainLabel() }
                    )
                }

                else -> {
                    // 未知状态，显示默认下载按钮
                    Log.w("UpdateDialog", "⚠️ 未知状态: ${state::class.simpleName}，显示默认下载按钮")
                    Button(
                        onClick = onUpdateClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = WebColors.primaryBlue
                        ),
                        content = { DownloadUpdateLabel() }
                    )
                }
            }
        }
    }
}

/**
 * 强制更新对话框：不能通过返回键或点击外部关闭；下载中可由“取消下载”停止
 */
@Composable
fun UpdateDialog(updateService: AutoUpdateService) {
    // The elvis return ends the composable with no dialog while versionInfo is null; once the flow
    // emits a value, recomposition reaches the Dialog.
    val info = updateService.versionInfo.collectAsState().value ?: return
    // Read through a delegate, so each recomposition takes the current DownloadState value.
    val downloadState by updateService.downloadState.collectAsState()
    // Kept as a State object and passed on, so its value is read inside the card content rather
    // than here.
    val permissionState = MyApplication.installPermissionManager.permissionState.collectAsState()
    // Both dismiss flags are false, so back press and outside taps do not request dismissal, and
    // hideUpdateDialog is not reached through those gestures.
    Dialog(
        onDismissRequest = { updateService.hideUpdateDialog() },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Card(shape = RoundedCornerShape(16.dp)) {
            // A new content object is built on each recomposition of this Card, so it always
            // carries the latest info and downloadState.
            val content = UpdateDialogCardContent(
                info = info,
                state = downloadState,
                onUpdateClick = { updateService.startDownload() },
                onCancelDownload = { updateService.cancelDownload() },
                permissionState = permissionState
            )
            // with makes content the dispatch receiver, while the Card's ColumnScope serves as the
            // extension receiver that invoke needs.
            with(content) { invoke() }
        }
    }
}

/**
 * 版本信息：版本号、发布日期、安装包大小
 */
@Composable
private fun ColumnScope.updateDialogBody(info: RemoteVersionInfo) {
    // The version line is always shown, while the release date and file size lines are each
    // skipped when their string is empty.
    Column(modifier = Modifier.padding(12.dp)) {
        Text("版本 ${info.version}", color = WebColors.primaryBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (info.releaseDate.isNotEmpty()) {
            Text("发布日期：${info.releaseDate}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        if (info.fileSize.isNotEmpty()) {
            Text("安装包大小：${info.fileSize}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/**
 * 安装权限提示：安装更新需要“允许安装未知应用”
 */
@Composable
private fun PermissionNoticeCard() {
    // The rationale text and both request methods come from the application-wide
    // installPermissionManager.
    val permissionManager = MyApplication.installPermissionManager
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = WebColors.warningYellow.copy(alpha = 0.15f))
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(permissionManager.getPermissionRationale(), color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
            // Prefers the registered launcher. Only when installPermissionLauncher is null does
            // the elvis fall back to requesting with currentActivity, and if both are null the tap
            // does nothing.
            TextButton(onClick = {
                MyApplication.installPermissionLauncher?.let { permissionManager.requestInstallPermissionWithLauncher(it) }
                    ?: MyApplication.currentActivity?.let { permissionManager.requestInstallPermission(it) }
            }) {
                Text("去设置", color = WebColors.primaryBlue)
            }
        }
    }
}

/**
 * 下载进度（0 - 100）
 */
@Composable
private fun DownloadingProgress(progress: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Converts the 0 to 100 percentage into the fraction the indicator takes, for example 45
        // becomes 0.45.
        LinearProgressIndicator(
            progress = { progress / 100f },
            modifier = Modifier.fillMaxWidth(),
            color = WebColors.primaryBlue
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "正在下载 $progress%",
            modifier = Modifier.fillMaxWidth(),
            color = WebColors.primaryBlue,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Each label is white text for the button in one download state: Idle, Downloading, Error,
 * Cancelled and the default branch.
 */
@Composable
private fun UpdateNowLabel() = Text("立即更新", color = Color.White)

@Composable
private fun CancelDownloadLabel() = Text("取消下载", color = Color.White)

@Composable
private fun RetryLabel() = Text("重试", color = Color.White)

@Composable
private fun DownloadAgainLabel() = Text("重新下载", color = Color.White)

@Composable
private fun DownloadUpdateLabel() = Text("下载更新", color = Color.White)
