/*
 * Drives the app-update flow for the UI. checkForUpdates asks the update manager for a result and
 * turns it into updateState, versionInfo and the dialog flag. startDownload then passes the stored
 * version's APK URL to the download manager, and init collects that manager's state to move
 * updateState to Downloaded or Error. versionInfo is shared state: startDownload and ignoreVersion
 * return without effect until a check has stored one.
 */
package com.example.jumai.update

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.jumai.data.model.RemoteVersionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 更新服务
 * 提供ViewModel用于UI层与更新逻辑交互
 */
class UpdateService(private val context: Context) : ViewModel() {
    
    /**
     * The update manager comes from getInstance, while the download manager is built here and must
     * be released in onCleared.
     */
    private val updateManager = UpdateManager.getInstance(context)
    private val downloadManager = DownloadManager(context)
    
    // UI状态
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    /**
     * Each public flow is a read-only view of its private mutable flow, so only this class changes
     * the state.
     */
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()
    
    // 是否显示更新对话框
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()
    
    // 版本信息
    private val _versionInfo = MutableStateFlow<RemoteVersionInfo?>(null)
    val versionInfo: StateFlow<RemoteVersionInfo?> = _versionInfo.asStateFlow()
    
    // 下载状态
    val downloadState = downloadManager.downloadState
    
    init {
        // 监听下载状态变化
        viewModelScope.launch {
            // Only Completed and Error change updateState; every other download state is ignored
            // here and reaches the UI through downloadState alone.
            downloadManager.downloadState.collect { state ->
                when (state) {
                    is DownloadState.Completed -> {
                        _updateState.value = UpdateState.Downloaded
                    }
                    is DownloadState.Error -> {
                        _updateState.value = UpdateState.Error(state.message)
                    }
                    else -> {}
                }
            }
        }
    }
    
    /**
     * 检查更新
     * @param forceCheck 是否强制检查（忽略忽略版本）
     */
    fun checkForUpdates(forceCheck: Boolean = false) {
        viewModelScope.launch {
            // Checking is set before the suspending call so the UI can show progress while the
            // result is pending.
            _updateState.value = UpdateState.Checking
            
            when (val result = updateManager.checkForUpdates(forceCheck)) {
                is UpdateResult.UpdateAvailable -> {
                    Log.d("UpdateService", "发现新版本: ${result.versionInfo.version}")
                    
                    // 检查是否被忽略
                    if (!forceCheck && updateManager.isVersionIgnored(result.versionInfo.versionCode)) {
                        Log.d("UpdateService", "版本已被用户忽略")
                        _updateState.value = UpdateState.Idle
                        return@launch
                    }
                    
                    // versionInfo is stored before the dialog opens so that startDownload and
                    // ignoreVersion, triggered from it, find a version.
                    _versionInfo.value = result.versionInfo
                    _showUpdateDialog.value = true
                    _updateState.value = UpdateState.UpdateAvailable(result.versionInfo)
                }
                is UpdateResult.NoUpdateNeeded -> {
                    Log.d("UpdateService", "已是最新版本")
                    _updateState.value = UpdateState.Latest
                }
                is UpdateResult.Error -> {
                    Log.e("UpdateService", "检查更新失败: ${result.message}")
                    _updateState.value = UpdateState.Error(result.message)
                }
            }
        }
    }
    
    /**
     * 开始下载更新
     */
    fun startDownload() {
        val version = _versionInfo.value ?: return
        
        viewModelScope.launch {
            // A false result becomes an Error state, and a true one becomes Downloading.
            val success = downloadManager.downloadApk(version.apkUrl, version.version)
            if (!success) {
                _updateState.value = UpdateState.Error("启动下载失败")
            } else {
                _updateState.value = UpdateState.Downloading
            }
        }
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload() {
        downloadManager.cancelDownload()
        // Cancelled is set directly, without waiting for the download manager's state flow.
        _updateState.value = UpdateState.Cancelled
    }
    
    /**
     * 忽略当前版本
     */
    fun ignoreVersion() {
        val version = _versionInfo.value ?: return
        // The stored versionCode makes later non-forced checks of that version end in Idle.
        updateManager.ignoreVersion(version.versionCode)
        hideUpdateDialog()
    }
    
    /**
     * 隐藏更新对话框
     */
    fun hideUpdateDialog() {
        _showUpdateDialog.value = false
        // An active download keeps its Downloading state when the dialog closes. Any other state,
        // including Error or Downloaded, falls back to Idle.
        if (_updateState.value !is UpdateState.Downloading) {
            _updateState.value = UpdateState.Idle
        }
    }
    
    /**
     * 强制检查更新（清除忽略版本后检查）
     */
    fun forceCheckUpdates() {
        // The record is cleared first, and the check then passes true, so an ignored version is
        // reported again.
        clearIgnoredVersion()
        checkForUpdates(true)
    }
    
    /**
     * 清除忽略版本记录
     */
    fun clearIgnoredVersion() {
        updateManager.clearIgnoredVersion()
    }
    
    override fun onCleared() {
        super.onCleared()
        downloadManager.release()
    }
    
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This holds when the requested class is UpdateService or one of its supertypes; other
            // classes reach the throw below.
            if (modelClass.isAssignableFrom(UpdateService::class.java)) {
                return UpdateService(context) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
    
    companion object {
        private const val TAG = "UpdateService"
    }
}
