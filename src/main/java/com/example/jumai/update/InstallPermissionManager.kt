/*
 * Tracks whether this app may install packages from unknown sources and publishes the result as an
 * observable state. A caller checks the permission with hasInstallPermission. If it is missing,
 * the caller opens the system settings screen through an Activity or a result launcher, which
 * moves the state to Requesting. The caller then calls onResume when the app comes back, so the
 * permission is checked again. Below API 26 the check always reports Granted and both request
 * methods do nothing.
 */
package com.example.jumai.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResultLauncher

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 安装权限管理器
 *
 * 管理 Android 8.0+ 的"安装未知应用"权限
 * 提供权限检查、申请、恢复监听
 */
class InstallPermissionManager(
    private val context: Context
) {

    companion object {
        private const val TAG = "InstallPermissionManager"
    }

    /**
     * Only this class writes the state, and it stays Unknown until the first check or request.
     */
    private val _permissionState = MutableStateFlow<PermissionState>(PermissionState.Unknown)
    val permissionState: StateFlow<PermissionState> = _permissionState.asStateFlow()

    /**
     * 检查安装权限
     * @return true 表示已授权
     */
    fun hasInstallPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The permission is queried each time rather than cached, and every call overwrites
            // the published state with Granted or Denied.
            val hasPermission = context.packageManager.canRequestPackageInstalls()
            Log.d(TAG, "检查安装权限: $hasPermission")
            _permissionState.value = if (hasPermission) {
                PermissionState.Granted
            } else {
                PermissionState.Denied
            }
            hasPermission
        } else {
            // Android 8.0 以下不需要此权限
            _permissionState.value = PermissionState.Granted
            true
        }
    }

    /**
     * 请求安装权限
     * 打开系统设置页面
     */
    fun requestInstallPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    // The package: URI opens the settings entry for this app itself rather than
                    // the general list of apps.
                    data = Uri.parse("package:${context.packageName}")
                }
                activity.startActivity(intent)
                // The state becomes Requesting only after startActivity returns normally; if the
                // intent cannot be started, the catch publishes Error instead.
                _permissionState.value = PermissionState.Requesting
                Log.d(TAG, "已打开安装权限设置页面")
            } catch (e: Exception) {
                Log.e(TAG, "无法打开安装权限设置", e)
                _permissionState.value = PermissionState.Error("无法打开设置页面")
            }
        }
    }

    /**
     * 请求安装权限（使用 ActivityResultLauncher）
     */
    fun requestInstallPermissionWithLauncher(
        launcher: ActivityResultLauncher<Intent>
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                // The launcher's result is not examined here; the new permission is picked up
                // later through onResume.
                launcher.launch(intent)
                _permissionState.value = PermissionState.Requesting
                Log.d(TAG, "通过 Launcher 请求安装权限")
            } catch (e: Exception) {
                Log.e(TAG, "无法打开安装权限设置", e)
                _permissionState.value = PermissionState.Error("无法打开设置页面")
            }
        }
    }

    /**
     * 应用恢复时检查权限状态
     */
    fun onResume() {
        // Only a pending request triggers a recheck, so ordinary resumes leave Unknown, Denied or
        // Error unchanged. For example, if the user enables the toggle in settings and returns,
        // the state goes from Requesting to Granted.
        if (_permissionState.value == PermissionState.Requesting) {
            val hasPermission = hasInstallPermission()
            Log.d(TAG, "从设置返回，权限状态: $hasPermission")
        }
    }

    /**
     * 获取权限提示文本
     */
    fun getPermissionRationale(): String {
        // trimIndent removes the shared leading indentation so the numbered steps start flush
        // left.
        return """
            应用需要"允许安装未知应用"权限才能安装更新。
            
            步骤：
            1. 点击下方"去设置"按钮
            2. 在设置页面中，允许来自此来源的应用
            3. 返回应用，重新点击更新
        """.trimIndent()
    }
}
