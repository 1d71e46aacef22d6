/*
 * Singleton that checks for app updates through UpdateManager, publishes the results as StateFlows
 * for the UI, and drives the APK download through ApkDownloadService. A check stores the found
 * version in versionInfo and raises showUpdateDialog. startDownload reads that version, then
 * starts and binds the download service. Once connected, the service's download state and progress
 * are copied into this object's own flows. cancelDownload and release stop that copying and
 * unbind. startDownload does nothing until a check has set versionInfo, so a check must run first.
 */
package com.example.jumai.update

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import com.example.jumai.data.model.RemoteVersionInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 自动更新服务（强制更新模式）
 *
 * 特点：
 * - ✅ 应用启动时立即检测
 * - ✅ 发现新版本强制更新（用户无法忽略）
 * - ✅ 下载时可隐藏对话框，在通知栏显示进度
 * - ✅ 已是最新版本静默跳过
 */
class AutoUpdateService private constructor(private val context: Context) {

    /**
     * The Main dispatcher keeps flow writes and service calls on the main thread. SupervisorJob
     * stops one failed launch from cancelling the scope, so later checks still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * context is always the application context, because the constructor is private and only
     * getInstance creates the object.
     */
    private val updateManager = UpdateManager.getInstance(context)

    // 检测到的版本信息
    private val _versionInfo = MutableStateFlow<RemoteVersionInfo?>(null)
    val versionInfo: StateFlow<RemoteVersionInfo?> = _versionInfo.asStateFlow()

    // 更新状态
    private val _updateState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val updateState: StateFlow<UpdateState> = _updateState.asStateFlow()

    // 是否显示更新对话框
    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    // ✅ 下载相关状态
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    // 服务连接
    private var downloadService: ApkDownloadService? = null
    /**
     * Set from the bindService result and again on connection. cancelDownload and release read it
     * to decide whether unbindService must be called.
     */
    private var isServiceBound = false
    // 镜像服务状态的收集协程；重新连接或解绑时取消
    private val serviceCollectors = mutableListOf<Job>()

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "✅ 下载服务已连接")
            // The cast assumes the binder is ApkDownloadService's LocalBinder; any other binder
            // throws ClassCastException here.
            val binder = service as ApkDownloadService.LocalBinder
            downloadService = binder.getService()
            isServiceBound = true

            // ✅ 监听下载状态和进度
            serviceCollectors.forEach { it.cancel() }
            serviceCollectors.clear()
            serviceCollectors += scope.launch {
                // collect never returns while the source flow is alive, so each mirror runs in its
                // own launch until it is cancelled on reconnect or release.
                downloadService?.downloadState?.collect { state ->
                    _downloadState.value = state
                }
            }
            serviceCollectors += scope.launch {
                downloadService?.downloadProgress?.collect { progress ->
                    _downloadProgress.value = progress
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "⚠️ 下载服务已断开")
            // The mirrored flows keep their last values. A later cancelDownload skips the
            // service-side cancel because the reference is null.
            downloadService = null
            isServiceBound = false
        }
    }

    companion object {
        private const val TAG = "AutoUpdateService"

        /**
         * Double-checked locking: the unsynchronized read is the fast path, and the second read
         * inside the lock stops two threads from each creating an instance.
         */
        @Volatile
        private var instance: AutoUpdateService? = null

        /**
         * 获取单例实例
         * @param context 应用上下文
         */
        fun getInstance(context: Context): AutoUpdateService {
            return instance ?: synchronized(this) {
                // The application context is stored so the long-lived singleton holds no Activity.
                instance ?: AutoUpdateService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * ✅ 自动检测更新（应用启动时调用）
     *
     * 强制更新模式：
     * - 检测到新版本 → 立即显示对话框，用户无法关闭
     * - 已是最新版本 → 静默跳过，应用继续启动
     * - 检测失败 → 记录日志，应用继续启动
     */
    fun checkOnAppStart() {
        scope.launch {
            Log.d(TAG, "🚀 应用启动，立即检测更新...")
            _updateState.value = UpdateState.Checking

            // The result is matched on its three cases, and only UpdateAvailable opens the dialog.
            when (val result = updateManager.checkForUpdates(forceCheck = true)) {
                is UpdateResult.UpdateAvailable -> {
                    Log.d(TAG, "✅ 发现新版本: ${result.versionInfo.version}")
                    _versionInfo.value = result.versionInfo
                    _updateState.value = UpdateState.UpdateAvailable(result.versionInfo)

                    // ✅ 立即显示更新对话框
                    _showUpdateDialog.value = true
                    Log.d(TAG, "📢 显示强制更新对话框")
                }
                is UpdateResult.NoUpdateNeeded -> {
                    Log.d(TAG, "ℹ️ 已是最新版本，正常启动应用")
                    // Both no-update and failure return to Idle with the dialog hidden, so startup
                    // continues. checkManually instead reports Latest or Error for the user to
                    // see.
                    _updateState.value = UpdateState.Idle
                }
                is UpdateResult.Error -> {
                    Log.w(TAG, "⚠️ 检查更新失败: ${result.message}")
                    _updateState.value = UpdateState.Idle
                }
            }
        }
    }

    /**
     * 用户手动检测更新
     * 手动检测会清除忽略版本并强制检测
     */
    fun checkManually() {
        scope.launch {
            Log.d(TAG, "🔍 用户手动检测更新...")
            _updateState.value = UpdateState.Checking
            // The ignored version is cleared before the check runs, so that check never sees one.
            updateManager.clearIgnoredVersion()

            when (val result = updateManager.checkForUpdates(forceCheck = true)) {
                is UpdateResult.UpdateAvailable -> {
                    Log.d(TAG, "✅ 发现新版本: ${result.versionInfo.version}")
                    _versionInfo.value = result.versionInfo
                    _updateState.value = UpdateState.UpdateAvailable(result.versionInfo)
                    _showUpdateDialog.value = true
                }
                is UpdateResult.NoUpdateNeeded -> {
                    Log.d(TAG, "ℹ️ 已是最新版本")
                    _updateState.value = UpdateState.Latest
                }
                is UpdateResult.Error -> {
                    Log.e(TAG, "❌ 检查更新失败: ${result.message}")
                    _updateState.value = UpdateState.Error(result.message)
                }
            }
        }
    }

    /**
     * 开始下载更新
     */
    fun startDownload() {
        // If no check has found a version yet, the method returns without starting or binding
        // anything.
        val version = _versionInfo.value ?: return

        Log.d(TAG, "⬇️ 开始下载更新: ${version.version}")
        Log.d(TAG, "📥 APK下载地址: ${version.apkUrl}")

        // ✅ 启动下载服务
        ApkDownloadService.startDownload(context, version.apkUrl, version.version)

        // 绑定服务用于监听进度
        val intent = Intent(context, ApkDownloadService::class.java)
        // Counted as bound from the request on, so a cancel before the connection arrives unbinds it.
        isServiceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        // ✅ 进入下载状态，进度归零
        _updateState.value = UpdateState.Downloading
        // Progress is zeroed so the UI does not show a previous run's value before the mirrored
        // progress arrives.
        _downloadProgress.value = 0

        Log.d(TAG, "✅ 下载服务已启动")
    }

    /**
     * 取消下载
     */
    fun cancelDownload() {
        Log.d(TAG, "⚠️ 取消下载")
        // downloadService is null until the connection arrives, so only the stop request reaches
        // the service in that case.
        downloadService?.cancelDownload()
        ApkDownloadService.stopDownload(context)

        if (isServiceBound) {
            context.unbindService(serviceConnection)
            isServiceBound = false
        }

        // showUpdateDialog is left as it was, so a hidden dialog stays hidden after cancelling.
        _updateState.value = UpdateState.Cancelled
    }

    /**
     * ✅ 强制更新模式 - 不支持忽略版本
     * 此方法保持接口兼容性，但不执行任何操作
     */
    fun ignoreVersion() {
        // versionInfo, updateState and the dialog flag are left untouched, so the forced dialog
        // stays up.
        Log.w(TAG, "⚠️ 强制更新模式，忽略操作被禁用")
        // 不执行任何操作，强制用户必须更新
    }

    /**
     * 隐藏更新对话框
     */
    fun hideUpdateDialog() {
        // 仅下载中允许隐藏对话框（改由通知栏显示进度）
        if (_updateState.value is UpdateState.Downloading) {
            // Hiding is allowed only in the Downloading state. In every other state the flag stays
            // true.
            _showUpdateDialog.value = false
            Log.d(TAG, "ℹ️ 下载中，隐藏对话框显示通知栏进度")
        } else {
            Log.w(TAG, "⚠️ 强制更新模式，用户无法关闭更新对话框")
        }
    }

    /**
     * 重置状态
     */
    fun resetState() {
        // Only updateState is reset; versionInfo, the dialog flag and the download flows keep
        // their values.
        _updateState.value = UpdateState.Idle
    }

    /**
     * 释放资源
     */
    fun release() {
        // Only the mirror jobs are cancelled; the scope stays active, so the singleton can still
        // run checks after release.
        serviceCollectors.forEach { it.cancel() }
        if (isServiceBound) {
            try {
                context.unbindService(serviceConnection)
                isServiceBound = false
                Log.d(TAG, "✅ 服务已解绑")
            } catch (e: Exception) {
                // If unbinding throws, isServiceBound stays true, so a later cancelDownload or
                // release tries again.
                Log.w(TAG, "⚠️ 解绑服务失败", e)
            }
        }
    }
}
