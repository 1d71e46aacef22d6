/*
 * Downloads an update APK through the system download service, publishes its lifecycle as a
 * StateFlow, and hands the finished file to the package installer. downloadApk enqueues a request,
 * stores its id in downloadId and registers downloadReceiver once. The completion broadcast for
 * that id leads to handleDownloadComplete, which reads the row and, on success, calls installApk
 * on the main thread. installApk either opens the unknown-sources permission flow or starts the
 * installer through a FileProvider URI, then ends the process one second later. The flow is set to
 * Downloading(0) at start and gets no later progress, so getDownloadProgress reads the percentage
 * on demand; release unregisters the receiver.
 */
package com.example.jumai.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.example.jumai.MyApplication
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 下载管理器
 * 使用Android系统的DownloadManager下载APK
 */
class DownloadManager(private val context: Context) {
    
    /**
     * The platform class shares this class's simple name, so it is fully qualified everywhere in
     * this file.
     */
    private val systemDownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
    
    /**
     * Only this class writes the state; outside code sees it through the read-only downloadState
     * view.
     */
    private val _downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val downloadState: StateFlow<DownloadState> = _downloadState.asStateFlow()
    
    /**
     * Holds -1 until the first enqueue; each downloadApk call replaces it, and the receiver
     * ignores completions for any other id.
     */
    private var downloadId: Long = -1
    /**
     * Keeps the same receiver from being registered twice across several downloadApk calls;
     * release resets it so a later download registers again.
     */
    private var isReceiverRegistered = false
    
    // 接收下载完成的广播
    private val downloadReceiver = object : BroadcastReceiver() {
        // The receiver is registered only after downloadId is set, so a -1 from a missing intent
        // or extra never matches a real id.
        override fun onReceive(context: Context?, intent: Intent?) {
            val receivedDownloadId = intent?.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
            Log.d("DownloadManager", "📻 收到下载完成广播, 下载ID: $receivedDownloadId, 期望ID: $downloadId")
            if (receivedDownloadId == downloadId) {
                handleDownloadComplete(receivedDownloadId)
            } else {
                Log.w("DownloadManager", "⚠️ 下载ID不匹配，忽略此广播")
            }
        }
    }
    
    /**
     * 开始下载APK
     * @param apkUrl APK下载链接
     * @param versionName 版本名称
     * @return 是否成功开始下载
     */
    fun downloadApk(apkUrl: String, versionName: String): Boolean {
        // An exception from remove, enqueue or registration sets the state to Error and makes the
        // call return false.
        return try {
            // 取消之前的下载
            if (downloadId != -1L) {
                // The system service stops a removed download and deletes its partial or complete
                // file, so only one request is active at a time.
                systemDownloadManager.remove(downloadId)
            }
            
            // 创建下载目录（应用的外部文件目录）
            val downloadDir = context.getExternalFilesDir(null)
            // The name depends only on versionName, e.g. "1.2.0" gives jumai-v1.2.0.apk in the
            // app-specific external files directory, so downloading the same version again reuses
            // this path.
            val apkFile = File(downloadDir, "jumai-v${versionName}.apk")
            
            // 如果文件已存在，先删除
            if (apkFile.exists()) {
                apkFile.delete()
                Log.d("DownloadManager", "删除旧的APK文件")
            }
            
            // 创建下载请求
            val request = android.app.DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("Jumai v$versionName")
                .setDescription("正在下载新版本...")
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(apkFile))
                .setAllowedNetworkTypes(android.app.DownloadManager.Request.NETWORK_WIFI or android.app.DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
            
            // 开始下载
            downloadId = systemDownloadManager.enqueue(request)
            // This is the only Downloading value ever published; later progress must be read with
            // getDownloadProgress.
            _downloadState.value = DownloadState.Downloading(0)
            
            // 注册广播接收器
            if (!isReceiverRegistered) {
                val filter = IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                // From API 33 the overload that takes an export flag is used; older releases use
                // the two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The completion broadcast comes from the system's download service, another
                    // app, so the receiver is exported; it acts only on this download's id.
                    context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(downloadReceiver, filter)
                }
                isReceiverRegistered = true
            }
            
            Log.d("DownloadManager", "✅ 开始下载APK，下载ID: $downloadId, 保存路径: ${apkFile.absolutePath}")
            // True means only that the request was enqueued, not that the download will succeed.
            true
        } catch (e: Exception) {
            Log.e("DownloadManager", "❌ 开始下载失败", e)
            _downloadState.value = DownloadState.Error("下载失败: ${e.message}")
            false
        }
    }
    
    /**
     * 处理下载完成
     */
    private fun handleDownloadComplete(downloadId: Long) {
        // A failure in the query or a column lookup is caught here and becomes an Error state.
        try {
            Log.d("DownloadManager", "📥 处理下载完成，查询下载ID: $downloadId")
            
            // The id filter returns at most one row.
            val cursor: Cursor? = systemDownloadManager.query(
                android.app.DownloadManager.Query().setFilterById(downloadId)
            )
            
            if (cursor == null) {
                Log.e("DownloadManager", "❌ Cursor为null，无法查询下载状态")
                _downloadState.value = DownloadState.Error("无法查询下载状态")
                return
            }
            
            // An empty cursor means the id is no longer known to the service, e.g. after
            // cancelDownload or a newer downloadApk removed it.
            if (!cursor.moveToFirst()) {
                Log.e("DownloadManager", "❌ Cursor为空，找不到下载记录")
                cursor.close()
                _downloadState.value = DownloadState.Error("找不到下载记录")
                return
            }
            
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which
            // the outer catch turns into Error.
            val statusColumnIndex = cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS)
            val uriColumnIndex = cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_LOCAL_URI)
            val titleColumnIndex = cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TITLE)
            
            val status = cursor.getInt(statusColumnIndex)
            val localUri = cursor.getString(uriColumnIndex)
            val title = cursor.getString(titleColumnIndex)
            
            Log.d("DownloadManager", "📊 下载状态 - 标题: $title, 状态码: $status, URI: $localUri")
            
            when (status) {
                // Completed is published before installation starts, so observers see Completed
                // first and then Error if installing fails; the cursor is closed first because
                // only localUri is needed afterwards.
                android.app.DownloadManager.STATUS_SUCCESSFUL -> {
                    Log.d("DownloadManager", "✅ 下载成功: $title")
                    _downloadState.value = DownloadState.Completed(localUri)
                    cursor.close()
                    // 自动安装APK
                    Log.d("DownloadManager", "🚀 准备启动安装程序...")
                    installApk(localUri)
                }
                android.app.DownloadManager.STATUS_FAILED -> {
                    // COLUMN_REASON holds one of the platform's ERROR_* codes; it is passed on
                    // only as a number.
                    val reasonColumnIndex = cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_REASON)
                    val reason = cursor.getInt(reasonColumnIndex)
                    Log.e("DownloadManager", "❌ 下载失败: $title, 失败原因码: $reason")
                    cursor.close()
                    _downloadState.value = DownloadState.Error("下载失败，原因码: $reason")
                }
                else -> {
                    // Any status other than success or failure, such as running or paused, is
                    // reported as an error instead of being waited on.
                    Log.w("DownloadManager", "⚠️ 下载状态异常: $status")
                    cursor.close()
                    _downloadState.value = DownloadState.Error("下载状态异常: $status")
                }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "❌ 处理下载完成失败", e)
            _downloadState.value = DownloadState.Error("处理下载失败: ${e.message}")
        }
    }
    
    /**
     * 安装APK
     */
    private fun installApk(localUri: String) {
        // Posted to the main looper so startActivity, Toasts and postDelayed run on the main
        // thread; because this runs later, errors are caught here and not by
        // handleDownloadComplete's try.
        Handler(Looper.getMainLooper()).post {
            try {
                if (localUri.isEmpty()) {
                    Log.e("DownloadManager", "❌ APK文件路径为空")
                    _downloadState.value = DownloadState.Error("APK文件路径无效")
                    return@post
                }
                
                Log.d("DownloadManager", "📦 准备安装APK，URI: $localUri")
                
                // 检查安装权限
                var hasPermission = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // canRequestPackageInstalls exists from API 26; below that no per-app install
                    // permission is checked.
                    hasPermission = context.packageManager.canRequestPackageInstalls()
                    Log.d("DownloadManager", "🔐 安装权限检查: $hasPermission")
                    
                    if (!hasPermission) {
                        Log.w("DownloadManager", "⚠️ 没有安装未知应用的权限，需要引导用户开启")
                        // The state stays Completed and installApk is not called again from this
                        // class once permission is granted.
                        requestInstallPermission()
                        return@post
                    }
                }
                
                // 先解析出文件，再通过FileProvider创建URI
                val apkFile = getFileFromUri(localUri)
                
                if (apkFile == null) {
                    Log.e("DownloadManager", "❌ 无法解析APK文件路径: $localUri")
                    _downloadState.value = DownloadState.Error("无法解析APK文件路径")
                    return@post
                }
                
                // A file removed between download and install is caught here before the installer
                // is launched.
                if (!apkFile.exists()) {
                    Log.e("DownloadManager", "❌ APK文件不存在: ${apkFile.absolutePath}")
                    _downloadState.value = DownloadState.Error("APK文件不存在")
                    return@post
                }
                
                Log.d("DownloadManager", "📄 APK文件路径: ${apkFile.absolutePath}")
                Log.d("DownloadManager", "📦 APK文件大小: ${apkFile.length()} bytes")
                Log.d("DownloadManager", "✅ APK文件可读: ${apkFile.canRead()}")
                
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    // NEW_TASK is required because the stored context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                
                try {
                    // The authority must match a provider declared for this package whose paths
                    // cover the external files directory; otherwise getUriForFile throws
                    // IllegalArgumentException.
                    val fileUri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        apkFile
                    )
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                    // Gives the installer temporary read access to the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    Log.d("DownloadManager", "✅ 使用FileProvider: $fileUri")
                } catch (e: Exception) {
                    Log.e("DownloadManager", "❌ FileProvider创建URI失败", e)
                    // Rethrown so the outer catch records the Error and shows the Toast.
                    throw e
                }
                
                Log.d("DownloadManager", "🚀 正在启动APK安装程序...")
                context.startActivity(intent)
                Log.d("DownloadManager", "✅ 已调用startActivity启动安装程序")
                
                // 延迟退出应用，让安装程序先启动
                Handler(Looper.getMainLooper()).postDelayed({
                    // After 1000 ms the process is stopped, whether or not the installer has
                    // appeared.
                    Log.d("DownloadManager", "🚪 安装程序已启动，准备退出应用")
                    exitApplication()
                }, 1000) // 延迟1秒
            } catch (e: Exception) {
                Log.e("DownloadManager", "❌ 安装APK失败", e)
                e.printStackTrace()
                _downloadState.value = DownloadState.Error("安装失败: ${e.message}")
                // 显示提示给用户
                android.widget.Toast.makeText(context, "安装失败: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * 退出应用
     */
    private fun exitApplication() {
        // Calls the hidden ActivityManager.forceStopPackage by reflection; NoSuchMethodException
        // from getMethod or any exception from invoke falls through to killProcess.
        try {
            // 使用反射调用ActivityManager的forceStopPackage方法
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val forceStopMethod = android.app.ActivityManager::class.java.getMethod("forceStopPackage", String::class.java)
            forceStopMethod.invoke(activityManager, context.packageName)
        } catch (e: Exception) {
            Log.w("DownloadManager", "无法使用ActivityManager退出，使用备用方案")
            // 备用方案：使用Process.killProcess
            try {
                android.os.Process.killProcess(android.os.Process.myPid())
                // Reached only if killProcess returns without ending the process.
                System.exit(0)
            } catch (e2: Exception) {
                Log.e("DownloadManager", "退出应用失败", e2)
            }
        }
    }
    
    /**
     * 从URI字符串获取文件
     */
    private fun getFileFromUri(uriString: String): File? {
        return try {
            if (uriString.startsWith("file://")) {
                // 去掉file://前缀得到文件路径
                val path = uriString.substring("file://".length)
                File(path)
            } else if (uriString.startsWith("/")) {
                File(uriString)
            } else {
                // 尝试解析URI
                val uri = Uri.parse(uriString)
                // For any other URI only the path component is used; a null path yields null,
                // which installApk reports as an error.
                uri.path?.let { File(it) }
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "解析URI失败: $uriString", e)
            null
        }
    }
    
    /**
     * 请求安装权限
     */
    private fun requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // 尝试使用ActivityResultLauncher（如果有的话）
                val permissionManager = MyApplication.installPermissionManager
                val launcher = MyApplication.installPermissionLauncher
                
                if (launcher != null) {
                    // 使用ActivityResultLauncher
                    permissionManager.requestInstallPermissionWithLauncher(launcher)
                    android.widget.Toast.makeText(
                        context,
                        "请允许安装未知应用",
                        android.widget.Toast.LENGTH_LONG
                    ).show()
                } else {
                    // 备用方案：尝试从当前Activity启动
                    val activity = MyApplication.currentActivity
                    if (activity != null) {
                        permissionManager.requestInstallPermission(activity)
                        android.widget.Toast.makeText(
                            context,
                            "请允许安装未知应用，然后重新下载安装",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // 如果都不可用，尝试直接启动（可能需要FLAG_ACTIVITY_NEW_TASK）
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            // The package: URI opens the unknown-sources page for this app only;
                            // NEW_TASK is needed to start it from a non-Activity context.
                            data = Uri.parse("package:${context.packageName}")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        
                        context.startActivity(intent)
                        android.widget.Toast.makeText(
                            context,
                            "请允许安装未知应用，然后重新下载安装",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // If every route throws, a Toast still tells the user where to grant the
                // permission.
                Log.e("DownloadManager", "无法打开安装权限设置", e)
                // 如果实在无法启动，至少显示提示
                android.widget.Toast.makeText(
                    context,
                    "请在设置中允许安装未知应用",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload() {
        // Does nothing before the first enqueue; downloadId keeps its value afterwards.
        if (downloadId != -1L) {
            systemDownloadManager.remove(downloadId)
            _downloadState.value = DownloadState.Cancelled
        }
    }
    
    /**
     * 获取下载进度
     */
    fun getDownloadProgress(): Int {
        // No download has been enqueued yet, so there is no row to query.
        if (downloadId == -1L) return 0
        
        return try {
            val cursor: Cursor? = systemDownloadManager.query(
                android.app.DownloadManager.Query().setFilterById(downloadId)
            )
            
            var progress = 0
            if (cursor != null && cursor.moveToFirst()) {
                val downloadedBytes = cursor.getLong(
                    cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                )
                val totalBytes = cursor.getLong(
                    cursor.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                )
                
                // COLUMN_TOTAL_SIZE_BYTES is -1 until the size is known, which leaves progress at
                // 0.
                if (totalBytes > 0) {
                    // Multiplying before dividing keeps the percentage: 3,500,000 of 10,000,000
                    // bytes gives 350,000,000 / 10,000,000 = 35; Long math avoids overflow and
                    // division rounds down.
                    progress = ((downloadedBytes * 100) / totalBytes).toInt()
                }
            }
            cursor?.close()
            progress
        } catch (e: Exception) {
            Log.e("DownloadManager", "获取下载进度失败", e)
            0
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag is checked first; a running download is left in the system service.
        if (isReceiverRegistered) {
            try {
                context.unregisterReceiver(downloadReceiver)
            } catch (e: Exception) {
                Log.w("DownloadManager", "注销广播接收器失败", e)
            }
            isReceiverRegistered = false
        }
    }

    companion object {
        private const val TAG = "DownloadManager"
    }
}
