/*
 * Checks a remote server for a newer app build, at most once every 24 hours unless forced, and
 * remembers one version code the user chose to ignore. checkForUpdates runs on the IO dispatcher:
 * it reads the stored last-check time, then fetches and parses the remote JSON. It validates the
 * version code and compares it with the built-in current version. The check time is saved only
 * when that comparison finishes, so failed fetches and invalid codes let the next call try again.
 * The singleton keeps both the check time and the ignored version in one private SharedPreferences
 * file.
 */
package com.example.jumai.update

import android.content.Context
import com.example.jumai.network.ApiConfig
import android.content.SharedPreferences
import android.util.Log
import com.example.jumai.data.model.AppVersion
import com.example.jumai.data.model.RemoteVersionInfo
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * 版本检查管理器
 */
class UpdateManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "UpdateManager"
        /**
         * Read through a getter, so each fetch uses whatever ApiConfig.UPDATE_URL returns at that
         * moment.
         */
        private val UPDATE_URL get() = ApiConfig.UPDATE_URL
        private const val PREFS_NAME = "update_prefs"
        private const val KEY_LAST_CHECK_TIME = "last_check_time"
        private const val KEY_IGNORE_VERSION = "ignore_version"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds between automatic checks.
         */
        private const val CHECK_INTERVAL = 24 * 60 * 60 * 1000L // 24小时
        
        @Volatile
        private var instance: UpdateManager? = null
        
        /**
         * The volatile read skips the lock once an instance exists, and the second null check
         * inside synchronized stops two threads from each creating one. Only the application
         * context is kept.
         */
        fun getInstance(context: Context): UpdateManager {
            return instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    private val json = Json { ignoreUnknownKeys = true }
    
    /**
     * 检查是否需要更新
     */
    suspend fun checkForUpdates(forceCheck: Boolean = false): UpdateResult = withContext(Dispatchers.IO) {
        try {
            // 检查是否需要进行版本检查
            if (!forceCheck && !shouldCheckForUpdates()) {
                Log.d(TAG, "距离上次检查时间太短，跳过版本检查")
                return@withContext UpdateResult.NoUpdateNeeded
            }
            
            Log.d(TAG, "开始检查版本更新...")
            
            // 获取远程版本信息
            val remoteVersionInfo = fetchRemoteVersionInfo()
            // Both fetch and parse failures arrive here as null, because those helpers catch their
            // own exceptions.
            if (remoteVersionInfo == null) {
                Log.w(TAG, "无法获取远程版本信息")
                return@withContext UpdateResult.Error("无法连接到更新服务器")
            }
            
            // 验证版本号有效性
            if (!isValidVersionCode(remoteVersionInfo.versionCode)) {
                Log.w(TAG, "远程版本代码无效: ${remoteVersionInfo.versionCode}")
                return@withContext UpdateResult.NoUpdateNeeded
            }
            
            val currentVersion = AppVersion.CURRENT_VERSION
            Log.d(TAG, "当前版本: ${currentVersion.versionName} (${currentVersion.versionCode})")
            Log.d(TAG, "远程版本: ${remoteVersionInfo.version} (${remoteVersionInfo.versionCode})")
            
            // 比较版本代码 - 只有当远程版本 > 当前版本时才更新
            return@withContext when {
                // For example, remote 12 against current 11 gives UpdateAvailable, while remote 11
                // or lower gives NoUpdateNeeded; both record the check time.
                remoteVersionInfo.versionCode > currentVersion.versionCode -> {
                    Log.d(TAG, "发现新版本")  
                    saveLastCheckTime()
                    UpdateResult.UpdateAvailable(remoteVersionInfo)
                }
                remoteVersionInfo.versionCode <= currentVersion.versionCode -> {
                    Log.d(TAG, "已是最新版本")
                    saveLastCheckTime()
                    UpdateResult.NoUpdateNeeded
                }
                else -> {
                    // 这种情况不应该发生，但作为安全措施
                    Log.w(TAG, "版本代码比较异常")
                    UpdateResult.NoUpdateNeeded
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "检查更新时发生错误", e)
            return@withContext UpdateResult.Error("检查更新失败: ${e.message}")
        }
    }
    
    /**
     * 获取远程版本信息
     */
    private suspend fun fetchRemoteVersionInfo(): RemoteVersionInfo? = withContext(Dispatchers.IO) {
        try {
            val url = URL(UPDATE_URL)
            val connection = url.openConnection()
            // The ten-second limits apply separately to connecting and to reading.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            
            // The whole response is read into memory and decoded as UTF-8; the stream is closed
            // afterwards, on success and on a failed read.
            val jsonString = connection.getInputStream().use { inputStream: InputStream ->
                inputStream.readBytes().toString(Charsets.UTF_8)
            }
            
            Log.d(TAG, "服务器响应: $jsonString")
            
            return@withContext parseVersionInfo(jsonString)
            
        } catch (e: Exception) {
            Log.e(TAG, "获取远程版本信息失败", e)
            return@withContext null
        }
    }
    
    /**
     * 解析版本信息JSON
     */
    private fun parseVersionInfo(jsonString: String): RemoteVersionInfo? {
        return try {
            // An absent key falls back to an empty string, 0, an empty list or false. A key
            // present with the wrong JSON shape, such as an object where a primitive is expected,
            // throws and makes the whole result null.
            val jsonObject = Json.decodeFromString<JsonObject>(jsonString)
            
            RemoteVersionInfo(
                version = jsonObject["version"]?.jsonPrimitive?.content ?: "",
                versionCode = jsonObject["versionCode"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                releaseDate = jsonObject["releaseDate"]?.jsonPrimitive?.content ?: "",
                updateContent = jsonObject["updateContent"]?.jsonArray?.map { 
                    it.jsonPrimitive.content 
                } ?: emptyList(),
                apkUrl = jsonObject["apkUrl"]?.jsonPrimitive?.content ?: "",
                fileSize = jsonObject["fileSize"]?.jsonPrimitive?.content ?: "",
                forceUpdate = jsonObject["forceUpdate"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析版本信息失败", e)
            null
        }
    }
    
    /**
     * 验证版本代码是否有效
     */
    private fun isValidVersionCode(versionCode: Int): Boolean {
        // Accepts 1 through Int.MAX_VALUE − 1.
        return versionCode > 0 && versionCode < Int.MAX_VALUE
    }
    
    /**
     * 检查是否应该进行版本检查
     */
    private fun shouldCheckForUpdates(): Boolean {
        val lastCheckTime = preferences.getLong(KEY_LAST_CHECK_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        // With no stored time the default 0 makes the difference huge, so the first check always
        // runs. A clock set backwards gives a negative difference and suppresses checks.
        return currentTime - lastCheckTime > CHECK_INTERVAL
    }
    
    /**
     * 保存最后检查时间
     */
    private fun saveLastCheckTime() {
        // apply updates the preferences in memory at once and writes to disk asynchronously.
        preferences.edit()
            .putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
            .apply()
    }
    
    /**
     * 忽略指定版本
     */
    fun ignoreVersion(versionCode: Int) {
        // Only one ignored code is kept, so ignoring another version overwrites the previous one.
        preferences.edit()
            .putInt(KEY_IGNORE_VERSION, versionCode)
            .apply()
    }
    
    /**
     * 检查版本是否被忽略
     */
    fun isVersionIgnored(versionCode: Int): Boolean {
        // The -1 default matches no valid code, so nothing counts as ignored until ignoreVersion
        // runs. checkForUpdates never consults this, so callers must.
        val ignoredVersion = preferences.getInt(KEY_IGNORE_VERSION, -1)
        return ignoredVersion == versionCode
    }
    
    /**
     * 重置忽略的版本
     */
    fun clearIgnoredVersion() {
        preferences.edit().remove(KEY_IGNORE_VERSION).apply()
    }
}
