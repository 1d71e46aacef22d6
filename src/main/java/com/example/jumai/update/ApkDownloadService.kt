/*
 * Downloads an APK over HTTP into app storage while running as a foreground service, then hands it
 * to the system installer once its package name and signing certificates match the running app.
 * Control runs from onStartCommand through startForegroundService and startDownloadTask, whose IO
 * coroutine calls downloadApk and then installApkSafely, which validates the file, checks install
 * permission, builds a FileProvider intent and starts the installer. Progress and status go out
 * through two StateFlows that bound in-process clients reach via LocalBinder. Every notification
 * update uses the foreground notification's id, so each one replaces the previous one. A
 * SharedPreferences record under "install_permission" lets continuePendingInstallation resume
 * installing a stored file within 30 minutes of the request.
 */
package com.example.jumai.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.example.jumai.R

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * APK下载服务
 */
class ApkDownloadService : Service() {
    
    /**
     * NOTIFICATION_ID is shared by startForeground and notify, so every progress update replaces
     * the foreground notification rather than adding a second one.
     */
    companion object {
        private const val TAG = "ApkDownloadService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "apk_download_channel"
        private const val CHANNEL_NAME = "应用更新"
        
        /**
         * These keys are written by startDownload and read back in onStartCommand; renaming one
         * side without the other makes onStartCommand see null and stop the service.
         */
        private const val EXTRA_APK_URL = "apk_url"
        private const val EXTRA_VERSION_NAME = "version_name"
        
        // 启动下载服务
        fun startDownload(context: Context, apkUrl: String, versionName: String) {
            // Both extras must be non-empty, because onStartCommand stops the service when either
            // is null or empty.
            val intent = Intent(context, ApkDownloadService::class.java).apply {
                putExtra(EXTRA_APK_URL, apkUrl)
                putExtra(EXTRA_VERSION_NAME, versionName)
            }
            
            // From O onward a service started this way has to call startForeground shortly after
            // starting, which onStartCommand does through startForegroundService() right after its
            // argument check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        
        // 停止下载服务
        fun stopDownload(context: Context) {
            // Stopping the service runs onDestroy, which cancels the running download and every
            // coroutine in serviceScope.
            val intent = Intent(context, ApkDownloadService::class.java)
            context.stopService(intent)
        }
    }
    
    /**
     * Every onBind returns this same binder; binding never starts a download, only onStartCommand
     * with both extras does.
     */
    private val binder = LocalBinder()
    /**
     * Starts as Idle and is written from IO and Main coroutines; MutableStateFlow value writes are
     * thread-safe, so no extra locking is used.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()
    
    /**
     * Percent from 0 to 100, changed only when the whole-number percent changes.
     */
    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()
    
    private lateinit var notificationManager: NotificationManager
    /**
     * SupervisorJob keeps one failed child, such as the download, from cancelling the scope and
     * its other children, such as the delayed stop or exit jobs; the scope is cancelled only in
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keeps the current download coroutine so a new start or cancelDownload can cancel it.
     */
    private var downloadJob: Job? = null
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "✅ ApkDownloadService onCreate")
        
        // notificationManager must be set here, before updateNotification or
        // createNotificationChannel use it; onCreate always runs before onStartCommand and onBind.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        
        Log.d(TAG, "✅ 通知渠道已创建")
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "🚀 ApkDownloadService onStartCommand")
        
        // Null-safe reads: a null intent or a missing extra both lead into the stop branch below.
        val apkUrl = intent?.getStringExtra(EXTRA_APK_URL)
        val versionName = intent?.getStringExtra(EXTRA_VERSION_NAME)
        
        if (apkUrl.isNullOrEmpty() || versionName.isNullOrEmpty()) {
            Log.e(TAG, "❌ 缺少下载参数，停止服务")
            stopSelf()
            return START_NOT_STICKY
        }
        
        // 启动前台服务（通知）
        startForegroundService()
        
        // 启动下载任务
        startDownloadTask(apkUrl, versionName)
        
        // START_NOT_STICKY means a process kill mid-download does not recreate the service, so an
        // interrupted download is not resumed automatically.
        return START_NOT_STICKY
    }
    
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    
    override fun onDestroy() {
        Log.d(TAG, "🛑 ApkDownloadService onDestroy")
        
        // Cancelling the job makes its coroutine throw CancellationException, whose catch sets
        // Cancelled; cancelling the scope then also ends any pending delayed stop, exit or
        // error-handling coroutines.
        downloadJob?.cancel()
        serviceScope.cancel()
        
        super.onDestroy()
    }
    
    /**
     * Inner class, so it holds the outer service and getService hands in-process clients the live
     * instance and its flows.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ApkDownloadService = this@ApkDownloadService
    }
    
    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from O; below that, the CHANNEL_ID given to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // IMPORTANCE_LOW shows the progress notification without sound.
                description = "应用更新下载进度"
                setShowBadge(false)
            }
            
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "✅ 通知渠道已创建")
        }
    }
    
    /**
     * 启动前台服务
     */
    private fun startForegroundService() {
        // The first notification is indeterminate (third argument true) because the file size is
        // unknown until the response headers arrive.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Jumai 更新")
            .setContentText("准备下载...")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setProgress(100, 0, true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        
        // A failure here is only logged; onStartCommand still starts the download task afterward.
        // On Q and later the service type passed must be one declared for this service in the
        // manifest, or startForeground throws into this catch.
        try {
            // 根据Android版本选择不同的前台服务类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用数据同步类型
                startForeground(NOTIFICATION_ID, notification, 
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                // Android 9 及以下直接启动
                startForeground(NOTIFICATION_ID, notification)
            }
            
            Log.d(TAG, "✅ 前台服务已启动")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动前台服务失败", e)
        }
    }
    
    /**
     * 开始下载任务
     */
    private fun startDownloadTask(apkUrl: String, versionName: String) {
        // A second start while a download runs replaces it: the old coroutine is cancelled and a
        // new one is launched with the new URL and version.
        downloadJob?.cancel()
        
        // Runs on Dispatchers.IO via serviceScope, so the blocking file and network work below
        // stays off the main thread.
        downloadJob = serviceScope.launch {
            try {
                Log.d(TAG, "📥 开始下载APK: $apkUrl")
                
                // 更新状态
                _downloadState.value = DownloadState.Downloading(0)
                _downloadProgress.value = 0
                
                // 创建下载目录 - 使用应用内部存储（不需要权限）
                var downloadDir = File(filesDir, "updates")
                
                // Only a missing directory is created; if mkdirs fails the code falls back to
                // getExternalFilesDir(null)/updates, and if that root is null the task ends with
                // an Error state.
                try {
                    if (!downloadDir.exists()) {
                        val created = downloadDir.mkdirs()
                        if (created) {
                            Log.d(TAG, "📁 创建下载目录成功: ${downloadDir.absolutePath}")
                        } else {
                            Log.e(TAG, "❌ 创建下载目录失败: ${downloadDir.absolutePath}")
                            // 尝试使用外部存储作为备选方案
                            val externalDir = getExternalFilesDir(null)
                            if (externalDir == null) {
                                Log.e(TAG, "❌ 无法访问外部存储")
                                _downloadState.value = DownloadState.Error("无法创建下载目录")
                                return@launch
                            }
                            val altDownloadDir = File(externalDir, "updates")
                            // The result of this mkdirs is not checked; a missing directory shows
                            // up later when downloadApk cannot open the output file and returns
                            // false.
                            altDownloadDir.mkdirs()
                            downloadDir = altDownloadDir
                            Log.d(TAG, "📁 使用外部存储目录: ${altDownloadDir.absolutePath}")
                        }
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, "❌ 目录创建权限被拒绝", e)
                    _downloadState.value = DownloadState.Error("存储权限不足")
                    return@launch
                }
                
                // 创建APK文件
                val apkFile = File(downloadDir, "jumai-v${versionName}.apk")
                
                // 安全地删除旧文件
                try {
                    // A delete failure is only logged; FileOutputStream in downloadApk truncates
                    // an existing file anyway.
                    if (apkFile.exists()) {
                        val deleted = apkFile.delete()
                        Log.d(TAG, "🗑️ 删除旧APK文件: $deleted")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 删除旧APK文件失败", e)
                }
                
                // 下载APK
                val success = downloadApk(apkUrl, apkFile)
                
                // Success means downloadApk saw HTTP 200, a positive Content-Length and reached
                // end of stream.
                if (success) {
                    Log.d(TAG, "✅ APK下载成功: ${apkFile.absolutePath}")
                    
                    // Here Completed carries the file's absolute path; executeInstall later sets
                    // Completed with a status message instead, so collectors should not treat the
                    // argument as always a path.
                    _downloadState.value = DownloadState.Completed(apkFile.absolutePath)
                    // After this the coroutine waits one second and hands the file to installApk,
                    // which switches to Main for the install steps.
                    _downloadProgress.value = 100
                    
                    // 更新通知
                    updateNotification("下载完成", 100, false)
                    
                    // 延迟一下再打开安装界面
                    delay(1000)
                    
                    // 打开安装界面
                    installApk(apkFile)
                    
                } else {
                    Log.e(TAG, "❌ APK下载失败")
                    
                    _downloadState.value = DownloadState.Error("下载失败")
                    
                    // Progress 0 keeps the notification ongoing (setOngoing(progress < 100)) until
                    // the service stops three seconds later.
                    updateNotification("下载失败", 0, false)
                    
                    // 延迟后停止服务
                    delay(3000)
                    // The three-second delay leaves the failure notification visible before the
                    // service stops.
                    stopSelf()
                }
                
            } catch (e: CancellationException) {
                // On the JVM this is the exception coroutine cancellation throws; it is caught
                // before the general Exception branch so cancellation yields Cancelled rather than
                // Error and skips that branch's delay and stop.
                Log.w(TAG, "⚠️ 下载任务被取消")
                _downloadState.value = DownloadState.Cancelled
            } catch (e: Exception) {
                // Any other failure ends here; e.message may be null, in which case the text shows
                // "null".
                Log.e(TAG, "❌ 下载出错", e)
                _downloadState.value = DownloadState.Error("下载出错: ${e.message}")
                
                updateNotification("下载失败: ${e.message}", 0, false)
                
                delay(3000)
                stopSelf()
            }
        }
    }
    
    /**
     * 下载APK文件
     */
    private suspend fun downloadApk(apkUrl: String, targetFile: File): Boolean = withContext(Dispatchers.IO) {
        // Both are nullable vars so the finally block can close whatever was opened before a
        // failure or early return.
        var connection: HttpURLConnection? = null
        var outputStream: FileOutputStream? = null
        
        try {
            val url = URL(apkUrl)
            connection = url.openConnection() as HttpURLConnection
            
            // 配置连接
            connection.apply {
                // Each timeout is 15 seconds: one for connecting, one for any single read that
                // stalls.
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
                connect()
            }
            
            // 检查响应
            val responseCode = connection.responseCode
            Log.d(TAG, "📡 HTTP响应码: $responseCode")
            
            // Only 200 counts as success; HttpURLConnection follows same-protocol redirects by
            // default, so a 3xx arrives here only when it crosses between http and https.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "❌ HTTP请求失败: $responseCode")
                return@withContext false
            }
            
            // 获取文件大小
            val totalSize = connection.contentLength.toLong()
            // Integer division, so 5,500,000 bytes logs as 5MB.
            Log.d(TAG, "📦 文件总大小: ${totalSize / 1024 / 1024}MB")
            
            // contentLength is -1 when the server sends no Content-Length (for example chunked
            // transfer); such downloads are refused, which also keeps the progress division below
            // from dividing by zero.
            if (totalSize <= 0) {
                Log.e(TAG, "❌ 无法获取文件大小")
                return@withContext false
            }
            
            // 开始下载
            val inputStream = connection.inputStream
            // Creates the file or truncates an existing one; the output stream is closed in the
            // finally block.
            outputStream = FileOutputStream(targetFile)
            
            val buffer = ByteArray(8192)
            var downloadedSize = 0L
            var bytesRead: Int
            var lastProgress = 0
            
            // The also block stores the count in bytesRead before the comparison; read returns -1
            // at end of stream.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // 检查是否取消
                if (!isActive) {
                    Log.w(TAG, "⚠️ 下载被取消")
                    return@withContext false
                }
                
                outputStream.write(buffer, 0, bytesRead)
                downloadedSize += bytesRead
                
                // 计算进度
                val progress = (downloadedSize * 100 / totalSize).toInt()
                // Publishing only when the percent changes caps updates at about 100 for the whole
                // file, rather than one per 8 KiB chunk.
                if (progress != lastProgress) {
                    lastProgress = progress
                    _downloadProgress.value = progress
                    _downloadState.value = DownloadState.Downloading(progress)
                    
                    // 更新通知
                    withContext(Dispatchers.Main) {
                        // The notification is posted from Main; sizes are whole megabytes, so
                        // under 1MB shows as 0MB.
                        updateNotification("正在下载... ${downloadedSize / 1024 / 1024}MB / ${totalSize / 1024 / 1024}MB", progress, false)
                    }
                    
                    Log.d(TAG, "📊 下载进度: $progress% ($downloadedSize / $totalSize)")
                }
            }
            
            outputStream.flush()
            Log.d(TAG, "✅ 文件写入完成")
            
            return@withContext true
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 下载异常", e)
            return@withContext false
        } finally {
            // Runs on every exit path, including the early returns for bad status, missing size
            // and cancellation.
            outputStream?.close()
            connection?.disconnect()
        }
    }
    
    /**
     * 更新通知
     */
    private fun updateNotification(contentText: String, progress: Int, indeterminate: Boolean) {
        // The whole notification is rebuilt on each call; reusing NOTIFICATION_ID makes it replace
        // the foreground one.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Jumai 更新")
            .setContentText(contentText)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setProgress(100, progress, indeterminate)
            .setOngoing(progress < 100)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
    
    /**
     * 安全的APK安装流程
     */
    private suspend fun installApk(apkFile: File) {
        // 使用安全的安装方法
        Log.d(TAG, "📦 调用安全的APK安装方法")
        // The install flow itself switches to Main, so this can be called from the IO coroutine.
        installApkSafely(apkFile)
    }
    
    /**
     * 请求安装权限
     */
    private fun requestInstallPermission() {
        // The per-app "install unknown apps" screen exists only from O; below that this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The package: URI opens this app's own entry; FLAG_ACTIVITY_NEW_TASK is required
                // to start an activity from a Service context.
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                
                Toast.makeText(this, "请允许安装未知应用，然后重新下载更新", Toast.LENGTH_LONG).show()
                
            } catch (e: Exception) {
                Log.e(TAG, "❌ 无法打开安装权限设置", e)
                Toast.makeText(this, "请在设置中允许安装未知应用", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * 退出应用
     */
    private fun exitApplication() {
        // stopSelf runs first; killProcess on the app's own pid then ends the process, so the
        // lines after it normally do not run.
        try {
            Log.d(TAG, "🚪 退出应用进程...")
            
            // 停止当前服务
            stopSelf()
            
            // 结束应用进程
            android.os.Process.killProcess(android.os.Process.myPid())
            
            // 强制结束JVM
            System.exit(0)
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 退出应用失败", e)
        }
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload() {
        // State is set to Cancelled at once instead of waiting for the cancelled coroutine's
        // catch; stopSelf then leads to onDestroy, which cancels the rest of serviceScope.
        Log.d(TAG, "⚠️ 取消下载")
        downloadJob?.cancel()
        _downloadState.value = DownloadState.Cancelled
        stopSelf()
    }
    
    /**
     * 请求安装权限并在授权后继续安装
     */
    private fun requestInstallPermissionAndContinue(apkFile: File) {
        // Stores the path and request time so checkPendingInstallation can accept the file within
        // 30 minutes.
        Log.d(TAG, "🔐 开始安装权限请求流程，保存APK路径: ${apkFile.absolutePath}")
        
        // 保存APK文件路径，用于权限授予后继续安装
        val sharedPrefs = getSharedPreferences("install_permission", Context.MODE_PRIVATE)
        // apply writes asynchronously; these keys must match the ones read in
        // checkPendingInstallation.
        sharedPrefs.edit()
            .putString("pending_apk_path", apkFile.absolutePath)
            .putLong("permission_request_time", System.currentTimeMillis())
            .apply()
        
        // 显示用户友好的提示
        Toast.makeText(this, "需要安装权限，请在设置中允许后自动继续安装", Toast.LENGTH_LONG).show()
        
        // 请求权限
        requestInstallPermission()
    }
    
    /**
     * 执行实际的安装操作
     */
    private fun performInstall(apkFile: File) {
        // Called on Main from continuePendingInstallation, since it starts an activity and shows
        // Toasts.
        try {
            Log.d(TAG, "🚀 开始执行安装操作")
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // The authority must match a FileProvider in the manifest whose paths cover the file's
            // directory; otherwise getUriForFile throws IllegalArgumentException into the catch
            // below.
            val providerAuthority = "${packageName}.fileprovider"
            val apkUri = FileProvider.getUriForFile(this, providerAuthority, apkFile)
            
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Grants the installer read access to the content URI, since it cannot open the app's
            // private file path directly.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            Log.d(TAG, "✅ 使用FileProvider URI: $apkUri")
            Log.d(TAG, "🚀 启动系统安装程序...")
            startActivity(intent)
            Log.d(TAG, "✅ 已调用startActivity启动安装程序")
            
            // 显示成功提示并准备退出
            Toast.makeText(this, "开始安装更新...", Toast.LENGTH_SHORT).show()
            
            // 延迟退出，确保安装程序启动后再退出
            serviceScope.launch {
                // The 1.5-second wait lets the installer activity start before exitApplication
                // kills this process.
                delay(1500)
                Log.d(TAG, "🚪 准备退出应用...")
                exitApplication()
            }
            
        } catch (e: Exception) {
            // Any failure, such as a FileProvider mismatch or no activity for the intent, shows a
            // Toast and stops the service.
            Log.e(TAG, "❌ 执行安装失败", e)
            e.printStackTrace()
            Toast.makeText(this, "安装失败: ${e.message}", Toast.LENGTH_LONG).show()
            stopSelf()
        }
    }
    
    /**
     * 检查是否有待安装的APK
     */
    fun checkPendingInstallation(): String? {
        // Same preference file and keys that requestInstallPermissionAndContinue writes.
        val sharedPrefs = getSharedPreferences("install_permission", Context.MODE_PRIVATE)
        val pendingPath = sharedPrefs.getString("pending_apk_path", null)
        val requestTime = sharedPrefs.getLong("permission_request_time", 0)
        
        // 检查是否在30分钟内
        val isRecent = System.currentTimeMillis() - requestTime < 30 * 60 * 1000
        
        // The window is 30*60*1000 = 1,800,000 ms: a request at time t checked at t+1,000,000 is
        // accepted, at t+2,000,000 it is not. With no record requestTime is 0, so isRecent is
        // false.
        return if (pendingPath != null && isRecent && File(pendingPath).exists()) {
            Log.d(TAG, "✅ 发现待安装的APK: $pendingPath")
            pendingPath
        } else {
            // Any miss, whether no path, expired or a deleted file, clears the whole
            // "install_permission" file, not just these two keys.
            Log.d(TAG, "ℹ️ 没有待安装的APK或已过期")
            // 清理过期记录
            sharedPrefs.edit().clear().apply()
            null
        }
    }
    
    /**
     * 继续待安装的APK
     */
    fun continuePendingInstallation() {
        // checkPendingInstallation already checked existence and the 30-minute window; a null
        // result means nothing to resume.
        val pendingPath = checkPendingInstallation()
        if (pendingPath != null) {
            val pendingFile = File(pendingPath)
            if (pendingFile.exists()) {
                Log.d(TAG, "🔄 继续安装待安装的APK: $pendingPath")
                
                // 清理记录
                val sharedPrefs = getSharedPreferences("install_permission", Context.MODE_PRIVATE)
                // The record is cleared before installing, so a repeated call does not start the
                // same install twice.
                sharedPrefs.edit().clear().apply()
                
                // 继续安装流程
                serviceScope.launch {
                    // Switched to Main because performInstall starts an activity and shows Toasts.
                    withContext(Dispatchers.Main) {
                        performInstall(pendingFile)
                    }
                }
            }
        }
    }
    
    /**
     * 清理待安装记录
     */
    private fun clearPendingInstallation() {
        val sharedPrefs = getSharedPreferences("install_permission", Context.MODE_PRIVATE)
        sharedPrefs.edit().clear().apply()
        Log.d(TAG, "🗑️ 已清理待安装记录")
    }
    
    /**
     * 安全地安装APK文件
     */
    private suspend fun installApkSafely(apkFile: File) {
        // The whole flow runs on Main because it shows Toasts and starts activities, while its
        // caller runs on the IO coroutine.
        withContext(Dispatchers.Main) {
            try {
                Log.d(TAG, "🔒 开始安全的APK安装流程")
                Log.d(TAG, "📦 APK路径: ${apkFile.absolutePath}")
                Log.d(TAG, "📦 APK大小: ${apkFile.length() / 1024 / 1024}MB")
                
                // 1. 安装前的安全验证
                if (!validateApkFile(apkFile)) {
                    // Validation failure ends with an Error state instead of starting the
                    // installer.
                    Log.e(TAG, "❌ APK文件验证失败")
                    _downloadState.value = DownloadState.Error("APK文件无效或损坏")
                    // The flow ends here, so the service and its notification end too.
                    stopSelf()
                    return@withContext
                }
                
                // 2. 检查安装权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Reached only on O and later, so the pre-O branch inside
                    // checkAndRequestInstallPermission is not used from here.
                    val hasPermission = checkAndRequestInstallPermission()
                    // Without permission the flow stops here, and the service with it; nothing in
                    // this path saves the file for a later retry.
                    if (!hasPermission) {
                        Log.w(TAG, "⚠️ 没有安装权限，引导用户授权")
                        stopSelf()
                        return@withContext
                    }
                }
                
                // 3. 创建安全的安装Intent
                val installIntent = createInstallIntent(apkFile)
                
                // 4. 启动安装程序
                executeInstall(installIntent)
                
            } catch (e: Exception) {
                // Covers FileProvider errors from createInstallIntent and exceptions rethrown by
                // executeInstall.
                Log.e(TAG, "❌ 安全安装流程异常", e)
                handleInstallError(e)
            }
        }
    }
    
    /**
     * 验证APK文件
     */
    private fun validateApkFile(apkFile: File): Boolean {
        // Checks run from cheap to costly and the first failure returns false; any exception
        // thrown while checking also yields false.
        return try {
            // 检查文件存在性
            if (!apkFile.exists()) {
                Log.e(TAG, "❌ APK文件不存在")
                return false
            }
            
            // 检查文件大小
            if (apkFile.length() < 1024) { // 至少1KB
                // Files under 1024 bytes are rejected, e.g. an 800-byte error page saved under the
                // APK name.
                Log.e(TAG, "❌ APK文件太小，可能损坏: ${apkFile.length()} bytes")
                return false
            }
            
            // 检查文件可读性
            if (!apkFile.canRead()) {
                Log.e(TAG, "❌ APK文件不可读")
                return false
            }
            
            // 检查文件扩展名
            if (!apkFile.name.lowercase().endsWith(".apk")) {
                // The comparison is case-insensitive, so ".APK" also passes.
                Log.e(TAG, "❌ 文件扩展名不是.apk")
                return false
            }
            
            // 检查包名与签名证书是否与当前应用一致
            if (!hasMatchingSignature(apkFile)) {
                Log.e(TAG, "❌ APK包名或签名与当前应用不一致")
                return false
            }
            
            Log.d(TAG, "✅ APK文件验证通过")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ APK文件验证异常", e)
            false
        }
    }
    
    /**
     * 校验APK包名与签名证书是否与当前应用一致
     */
    @Suppress("DEPRECATION")
    private fun hasMatchingSignature(apkFile: File): Boolean {
        // From P, signing certificates include rotation history; before P the older signature list
        // is requested.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo parses the APK without installing it; an unparseable file returns
        // null and fails validation.
        val archiveInfo = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
        // The APK must declare the same package name as the running app.
        if (archiveInfo.packageName != packageName) return false
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = archiveInfo.signingInfo ?: return false
            // With several signers every content signer is checked; with one signer its full
            // rotation lineage is used.
            val certs: Array<Signature>? = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
            if (certs.isNullOrEmpty()) return false
            // CERT_INPUT_RAW_X509 makes hasSigningCertificate compare raw certificate bytes
            // against those of the installed app.
            val installedHasCert = { cert: Signature ->
                packageManager.hasSigningCertificate(packageName, cert.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
            // Several signers: each one must belong to the installed app. One signer: any
            // certificate in the lineage is enough, so an APK signed with a rotated key still
            // passes when its history contains the installed certificate.
            return if (signingInfo.hasMultipleSigners()) certs.all(installedHasCert) else certs.any(installedHasCert)
        }
        
        // Before P, the archive's signatures and the installed app's are compared as sets, so
        // order and duplicates do not matter; an empty archive list fails.
        val archiveSignatures: Array<Signature> = archiveInfo.signatures ?: return false
        val installedSignatures: Array<Signature> =
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
    }
    
    /**
     * 检查并请求安装权限
     */
    private suspend fun checkAndRequestInstallPermission(): Boolean {
        // Returns true only when installs are already allowed or the device is below O; any
        // exception counts as no permission.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // canRequestPackageInstalls reports whether this app may install packages; it is
                // false unless REQUEST_INSTALL_PACKAGES is declared in the manifest.
                val hasPermission = packageManager.canRequestPackageInstalls()
                Log.d(TAG, "🔐 安装权限检查结果: $hasPermission")
                
                if (!hasPermission) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@ApkDownloadService,
                            "需要安装权限，请在设置中允许安装未知应用",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    
                    // 打开权限设置页面
                    try {
                        // Same settings screen as requestInstallPermission; failing to open it is
                        // only logged and the result stays false.
                        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:$packageName")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(settingsIntent)
                        Log.d(TAG, "📱 已打开安装权限设置页面")
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ 权限检查失败", e)
                    }
                    
                    return false
                } else {
                    Log.d(TAG, "✅ 已有安装权限")
                    return true
                }
            }
            
            // Below O there is no per-app install permission to check, so the method reports true.
            Log.d(TAG, "✅ Android 8.0以下，无需特殊安装权限")
            true
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ 权限检查失败", e)
            false
        }
    }
    
    /**
     * 创建安全的安装Intent
     */
    private fun createInstallIntent(apkFile: File): Intent {
        // Flags are set first; setDataAndType sets data and type together, since calling setData
        // and setType one after the other makes each clear the other.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        
        // 使用FileProvider确保文件访问权限
        val authority = "$packageName.fileprovider"
        val apkUri = FileProvider.getUriForFile(this, authority, apkFile)
        
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        
        Log.d(TAG, "✅ 使用FileProvider URI: $apkUri")
        return intent
    }
    
    /**
     * 执行安装
     */
    private suspend fun executeInstall(installIntent: Intent) {
        try {
            // Completed here carries a status message rather than the file path set after
            // download.
            _downloadState.value = DownloadState.Completed("正在启动安装程序...")
            // Progress 100 makes the notification non-ongoing and dismissible.
            updateNotification("正在启动安装程序...", 100, false)
            
            Log.d(TAG, "🚀 启动系统安装程序")
            
            // 启动安装Activity
            startActivity(installIntent)
            
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@ApkDownloadService,
                    "正在启动安装程序，请在弹出的安装界面中完成安装",
                    Toast.LENGTH_LONG
                ).show()
            }
            
            // 记录安装状态
            Log.d(TAG, "✅ 安装程序已启动")
            
        } catch (e: Exception) {
            // The exception is rethrown so installApkSafely's catch runs handleInstallError.
            Log.e(TAG, "❌ 启动安装程序失败", e)
            throw e
        }
    }
    
    /**
     * 处理安装错误
     */
    private suspend fun handleInstallError(e: Exception) {
        // Sets the Error state and shows a Toast; the manual-install hint is only written to the
        // log.
        withContext(Dispatchers.Main) {
            Log.e(TAG, "❌ 安装出错: ${e.message}", e)
            
            _downloadState.value = DownloadState.Error("安装失败: ${e.message}")
            
            Toast.makeText(
                this@ApkDownloadService,
                "自动安装失败，请手动安装APK文件\n错误: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
            
            // 提供手动安装指引
            val alternativeMessage = """
                APK文件已下载到: ${filesDir}/updates/
                请使用文件管理器手动安装
            """.trimIndent()
            
            Log.d(TAG, "💡 备用方案: $alternativeMessage")
            
            // 延迟后停止服务
            serviceScope.launch {
                // The five-second delay runs in its own coroutine, so handleInstallError returns
                // at once; onDestroy cancels it if the service stops first.
                delay(5000)
                stopSelf()
            }
        }
    }
}
