/*
 * Builds the app's shared playback, caching, preference and update objects once per process, when
 * Android calls onCreate before any activity starts. Each step feeds later ones. The audio cache
 * repository and download manager go into CacheManager. CacheManager and UserPreferences are then
 * handed to AudioPlayer, MusicPlayer and PlaybackCoordinator, and the dance video objects follow
 * the same chain. The results are published through the companion object so other code can reach
 * them statically. Volume restore, the start-up update check and data migration run in GlobalScope
 * coroutines, so onCreate returns without waiting for them.
 */
package com.example.jumai

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import com.example.jumai.cache.CacheManager
import com.example.jumai.cache.DanceCacheManager
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.repository.AudioRepository
import com.example.jumai.download.AudioCacheRepository
import com.example.jumai.download.AudioDownloadManager
import com.example.jumai.download.DanceCacheRepository
import com.example.jumai.download.DanceDownloadManager
import com.example.jumai.network.ApiService
import com.example.jumai.player.AudioPlayer
import com.example.jumai.player.MusicPlayer
import com.example.jumai.player.PlaybackCoordinator
import com.example.jumai.update.AutoUpdateService
import com.example.jumai.update.InstallPermissionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MyApplication : Application() {

    /**
     * The lateinit properties have private setters, so only this class can assign them, and
     * onCreate does so. Reading one before onCreate has run throws
     * UninitializedPropertyAccessException. currentActivity and installPermissionLauncher are not
     * set in this class and stay null until other code assigns them.
     */
    companion object {
        private const val TAG = "MyApplication"
        
        // 全局依赖
        lateinit var cacheManager: CacheManager
            private set
        lateinit var danceCacheManager: DanceCacheManager
            private set
        lateinit var userPreferences: UserPreferences
            private set
        
        // 自动更新相关依赖
        lateinit var autoUpdateService: AutoUpdateService
            private set
        lateinit var installPermissionManager: InstallPermissionManager
            private set
        
        // 当前Activity引用
        var currentActivity: android.app.Activity? = null
        
        // 安装权限请求launcher
        var installPermissionLauncher: ActivityResultLauncher<Intent>? = null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "🚀 开始初始化 Jumai 应用")
        
        // 初始化音频播放器
        AudioPlayer.initialize(this)
        Log.d(TAG, "✅ AudioPlayer 初始化完成")
        
        // 初始化音频下载管理器
        AudioDownloadManager.initialize(this)
        Log.d(TAG, "✅ AudioDownloadManager 初始化完成")
        
        // 初始化音频缓存仓库
        val audioCacheRepository = AudioCacheRepository.getInstance(this)
        Log.d(TAG, "✅ AudioCacheRepository 初始化完成")
                
        // 初始化用户偏好管理器
        userPreferences = UserPreferences(this)
        Log.d(TAG, "✅ UserPreferences 初始化完成")
        
        // 初始化 API 服务
        ApiService.init(this)
        Log.d(TAG, "✅ ApiService 初始化完成")
        
        // 单例模式创建 CacheManager
        cacheManager = CacheManager.getInstance(this, audioCacheRepository, AudioDownloadManager)
        Log.d(TAG, "✅ CacheManager 初始化完成")
        
        // 设置 AudioPlayer 的 CacheManager 依赖
        AudioPlayer.setCacheManager(cacheManager)
        Log.d(TAG, "✅ AudioPlayer CacheManager 设置完成")
        
        // 设置 AudioPlayer 的 UserPreferences 依赖
        AudioPlayer.setUserPreferences(userPreferences)
        Log.d(TAG, "✅ AudioPlayer UserPreferences 设置完成")
        
        // 初始化下载状态监听
        cacheManager.startMonitoringDownloads()
        Log.d(TAG, "✅ 下载状态监听已启动")
        
        // 初始化 MusicPlayer
        MusicPlayer.initialize(this, cacheManager, userPreferences)
        Log.d(TAG, "✅ MusicPlayer 初始化完成")

        // 把保存的音量交给音效和音乐播放器
        GlobalScope.launch(Dispatchers.Main) {
            val volume = userPreferences.volume.first()
            AudioPlayer.updateVolumeFromSettings(volume)
            MusicPlayer.setVolume(volume)
        }
        
        // 初始化 PlaybackCoordinator
        PlaybackCoordinator.initialize(userPreferences)
        PlaybackCoordinator.setMusicPlayer(MusicPlayer)
        PlaybackCoordinator.setEffectPlayer(AudioPlayer)
        Log.d(TAG, "✅ PlaybackCoordinator 初始化完成")

        // 初始化舞蹈视频下载管理器
        DanceDownloadManager.initialize(this)
        Log.d(TAG, "✅ DanceDownloadManager 初始化完成")
        
        // 初始化舞蹈缓存仓库
        val danceCacheRepository = DanceCacheRepository.getInstance(this)
        Log.d(TAG, "✅ DanceCacheRepository 初始化完成")
        
        // 创建舞蹈缓存管理器
        danceCacheManager = DanceCacheManager.getInstance(this, danceCacheRepository, DanceDownloadManager)
        Log.d(TAG, "✅ DanceCacheManager 初始化完成")
        
        // 启动舞蹈视频下载状态监听
        danceCacheManager.startMonitoringDownloads()
        Log.d(TAG, "✅ 舞蹈视频下载状态监听已启动")
        
        // 初始化自动更新服务
        installPermissionManager = InstallPermissionManager(this)
        Log.d(TAG, "✅ InstallPermissionManager 初始化完成")
        
        autoUpdateService = AutoUpdateService.getInstance(this)
        Log.d(TAG, "✅ AutoUpdateService 初始化完成")
        
        // 启动时执行强制更新检测
        GlobalScope.launch {
            autoUpdateService.checkOnAppStart()
            Log.d(TAG, "🔄 强制更新检测已启动")
        }
        
        // 执行数据迁移
        GlobalScope.launch {
            // Both migrations share one try block, so an exception from the favorites migration
            // skips the category-settings migration. Errors are logged and not rethrown, so app
            // start-up is unaffected.
            try {
                val audioRepository = AudioRepository(userPreferences)
                Log.d(TAG, "📦 开始执行数据迁移...")
                audioRepository.migrateToFavoriteItems()
                Log.d(TAG, "✅ 数据迁移完成")
                
                Log.d(TAG, "📦 检查旧的分类设置迁移...")
                userPreferences.migrateOldCategorySettingsIfNeeded()
                Log.d(TAG, "✅ 旧分类设置迁移完成")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 数据迁移出错: ${e.message}", e)
            }
        }
        
        Log.d(TAG, "🎉 Jumai 应用初始化完成")
    }
    
    /**
     * 测试用：检查是否有待安装的APK
     */
    fun checkPendingApkForTesting(): String? {
        // Both the normal path and the catch path return null, so callers always receive null.
        try {
            Log.d(TAG, "🧪 检查是否有待安装的APK（测试方法）")
            return null
        } catch (e: Exception) {
            Log.e(TAG, "❌ 检查待安装APK失败", e)
            return null
        }
    }
}
