/*
 * Keeps access and refresh tokens, their expiry times and a session creation time in one
 * Preferences DataStore named user_session. saveTokens and clearSession write these keys. The Flow
 * properties read them back and work out validity or refresh need on each emission, using the wall
 * clock at that moment. refreshTokenIfNeeded reads one snapshot, calls ApiService.refreshToken and
 * writes the response back through saveTokens. Expiries are stored as absolute epoch milliseconds
 * fixed at save time, and the validity flows emit again only when stored data changes, not when a
 * token's expiry simply passes.
 */
package com.example.jumai.data.manager

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.jumai.network.ApiService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/**
 * 用户会话管理类
 * 使用 DataStore Preferences 保存和读取用户 token 到本地
 */
class SessionManager(private val context: Context) {

    companion object {
        private const val TAG = "SessionManager"
        
        // 单例实例
        @Volatile
        private var instance: SessionManager? = null

        // DataStore 扩展属性
        private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_session")
        
        /**
         * Double-checked locking: the unlocked read is the fast path, and the second read inside
         * synchronized ensures concurrent first callers create only one instance. The context
         * given on the first call is the one kept; later context arguments are ignored.
         */
        fun getInstance(context: Context): SessionManager {
            return instance ?: synchronized(this) {
                instance ?: SessionManager(context).also { instance = it }
            }
        }

        // DataStore Keys
        private val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_TOKEN_EXPIRES_AT = longPreferencesKey("token_expires_at")
        private val KEY_REFRESH_TOKEN_EXPIRES_AT = longPreferencesKey("refresh_token_expires_at")
        /**
         * Rewritten on every saveTokens call, refreshes included, so it holds the time of the last
         * save rather than the first login.
         */
        private val KEY_SESSION_CREATE_TIME = longPreferencesKey("session_create_time")

        // Token 刷新阈值：提前 5 分钟刷新
        private val TOKEN_REFRESH_BUFFER_MILLIS = TimeUnit.MINUTES.toMillis(5)
    }

    /**
     * 保存 access token 和 refresh token
     */
    suspend fun saveTokens(
        accessToken: String?,
        refreshToken: String? = null,
        accessTokenExpiresInSeconds: Long? = null,
        refreshTokenExpiresInSeconds: Long? = null
    ) {
        // edit applies the whole block as one transaction, so readers see the new access token,
        // its expiry and the creation time together or not at all.
        context.sessionDataStore.edit { preferences ->
            val now = System.currentTimeMillis()
            // A null access token is stored as an empty string, which the validity flows and
            // getAccessTokenSync treat like an absent token. refreshTokenIfNeeded only checks for
            // null, so it still evaluates the expiry of an empty token.
            preferences[KEY_ACCESS_TOKEN] = accessToken.orEmpty()

            // Example: 3600 seconds gives now + 3,600,000 ms; without a lifetime the token is
            // given 7 days.
            val accessExpiresAt = accessTokenExpiresInSeconds?.let {
                now + TimeUnit.SECONDS.toMillis(it)
            } ?: (now + TimeUnit.DAYS.toMillis(7)) // Default 7 days
            preferences[KEY_TOKEN_EXPIRES_AT] = accessExpiresAt

            // Null or empty refresh token leaves any earlier refresh token and expiry untouched,
            // so a refresh response without a new refresh token keeps the old one.
            if (!refreshToken.isNullOrEmpty()) {
                preferences[KEY_REFRESH_TOKEN] = refreshToken
                val refreshExpiresAt = refreshTokenExpiresInSeconds?.let {
                    now + TimeUnit.SECONDS.toMillis(it)
                } ?: (now + TimeUnit.DAYS.toMillis(30)) // Default 30 days
                // Example: with no lifetime given, a save at time T stores T + 2,592,000,000 ms
                // (30 days).
                preferences[KEY_REFRESH_TOKEN_EXPIRES_AT] = refreshExpiresAt
            }

            // 保存会话创建时间
            preferences[KEY_SESSION_CREATE_TIME] = now
            Log.d(TAG, "Tokens saved. Access token expires at: $accessExpiresAt")
        }
    }

    /**
     * 获取 access token（Flow 版本，响应式）
     */
    val accessToken: Flow<String?> = context.sessionDataStore.data.map { preferences ->
        preferences[KEY_ACCESS_TOKEN]
    }

    /**
     * 获取 token 过期时间（Flow 版本，响应式）
     */
    val tokenExpiresAt: Flow<Long?> = context.sessionDataStore.data.map { preferences ->
        preferences[KEY_TOKEN_EXPIRES_AT]
    }

    /**
     * 检查 access token 是否有效（是否存在且未过期）
     */
    val isAccessTokenValid: Flow<Boolean> = context.sessionDataStore.data.map { preferences ->
        val token = preferences[KEY_ACCESS_TOKEN]
        if (token.isNullOrEmpty()) {
            false
        } else {
            // A missing expiry counts as invalid here, whereas hasValidSession treats a missing
            // access expiry as valid.
            val expiresAt = preferences[KEY_TOKEN_EXPIRES_AT] ?: return@map false
            expiresAt > System.currentTimeMillis()
        }
    }

    /**
     * 检查 access token 是否即将过期（用于判断是否需要刷新）
     */
    val shouldRefreshToken: Flow<Boolean> = context.sessionDataStore.data.map { preferences ->
        val token = preferences[KEY_ACCESS_TOKEN]
        if (token.isNullOrEmpty()) {
            false
        } else {
            val expiresAt = preferences[KEY_TOKEN_EXPIRES_AT] ?: return@map false
            // Example: expiry 4 minutes ahead gives 240,000 < 300,000, so true. An already expired
            // token gives a negative difference and is also true, so this flow stays true after
            // expiry.
            expiresAt - System.currentTimeMillis() < TOKEN_REFRESH_BUFFER_MILLIS
        }
    }

    /**
     * 获取 refresh token（Flow 版本，响应式）
     */
    val refreshToken: Flow<String?> = context.sessionDataStore.data.map { preferences ->
        preferences[KEY_REFRESH_TOKEN]
    }

    /**
     * 获取 refresh token 过期时间（Flow 版本，响应式）
     */
    val refreshTokenExpiresAt: Flow<Long?> = context.sessionDataStore.data.map { preferences ->
        preferences[KEY_REFRESH_TOKEN_EXPIRES_AT]
    }

    /**
     * 检查 refresh token 是否有效（是否存在且未过期）
     */
    val isRefreshTokenValid: Flow<Boolean> = context.sessionDataStore.data.map { preferences ->
        val token = preferences[KEY_REFRESH_TOKEN]
        if (token.isNullOrEmpty()) {
            false
        } else {
            // A missing refresh expiry counts as invalid, matching the refresh branch of
            // hasValidSession.
            val expiresAt = preferences[KEY_REFRESH_TOKEN_EXPIRES_AT] ?: return@map false
            expiresAt > System.currentTimeMillis()
        }
    }

    /**
     * 获取会话创建时间
     */
    val sessionCreateTime: Flow<Long?> = context.sessionDataStore.data.map { preferences ->
        preferences[KEY_SESSION_CREATE_TIME]
    }

    /**
     * 检查会话是否有效（access token 有效或 refresh token 有效）
     * 注意：这只是检查 token 是否存在且未过期，不代表用户已登录
     */
    val hasValidSession: Flow<Boolean> = context.sessionDataStore.data.map { preferences ->
        val accessToken = preferences[KEY_ACCESS_TOKEN]
        // Read once per emission so both the access and the refresh checks compare against the
        // same instant.
        val currentTime = System.currentTimeMillis()
        
        // 检查 access token 是否有效
        val isAccessTokenValid = if (!accessToken.isNullOrEmpty()) {
            val accessExpiresAt = preferences[KEY_TOKEN_EXPIRES_AT]
            if (accessExpiresAt != null) {
                accessExpiresAt > currentTime
            } else {
                // 如果没有过期时间记录，假设 token 有效
                true
            }
        } else {
            false
        }
        
        // 如果 access token 有效，返回 true
        if (isAccessTokenValid) {
            return@map true
        }
        
        // 检查 refresh token 是否有效
        val refreshToken = preferences[KEY_REFRESH_TOKEN]
        // Unlike the access branch, a refresh token without a stored expiry falls through to
        // false.
        if (!refreshToken.isNullOrEmpty()) {
            val refreshExpiresAt = preferences[KEY_REFRESH_TOKEN_EXPIRES_AT]
            if (refreshExpiresAt != null) {
                return@map refreshExpiresAt > currentTime
            }
        }
        
        // 如果 refresh token 也没有，返回 false
        false
    }

    /**
     * The accessToken property already compiles to a JVM getter named getAccessToken, so this
     * function needs a different JVM name to avoid a signature clash; the same holds for the other
     * renamed getters below.
     */
    @JvmName("getAccessTokenFlow")
    fun getAccessToken(): Flow<String?> = accessToken

    /** Maps stored preferences to the refresh token, or null if none is stored. */
    @JvmName("getRefreshTokenFlow")
    fun getRefreshToken(): Flow<String?> = refreshToken

    /**
     * Missing expiry emits 0L, so callers cannot tell "never stored" from an expiry at the
     * epoch.
     */
    @JvmName("getTokenExpiresAtFlow")
    fun getTokenExpiresAt(): Flow<Long> = tokenExpiresAt.map { it ?: 0L }

    // 访问令牌或刷新令牌任一未过期即视为有效
    @JvmName("getHasValidSessionFlow")
    fun getHasValidSession(): Flow<Boolean> = hasValidSession

    /**
     * Missing creation time emits 0L, the same value an epoch timestamp would give.
     */
    @JvmName("getSessionCreateTimeFlow")
    fun getSessionCreateTime(): Flow<Long> = sessionCreateTime.map { it ?: 0L }

    /**
     * 获取 access token（同步版本）
     * 注意：应尽量使用 Flow 版本，此方法仅用于需要同步获取 token 的场景
     */
    suspend fun getAccessTokenSync(): String? {
        // The empty string written for a null token is turned back into null, so callers get a
        // single "no token" value.
        val tokenFlow = context.sessionDataStore.data
            .map { preferences ->
                preferences[KEY_ACCESS_TOKEN]
            }
            .map { token -> token?.ifEmpty { null } }
        // take(1) ends collection after the current snapshot, because DataStore data never
        // completes on its own. Any read failure is logged and reported as null.
        return try {
            var result: String? = null
            // 只读取当前值，DataStore 的 data 流不会自行结束
            tokenFlow
                .take(1)
                .collect { result = it }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get access token", e)
            null
        }
    }

    /**
     * 尝试刷新 token（如果需要）
     * @return true 如果刷新成功，false 如果刷新失败
     */
    suspend fun refreshTokenIfNeeded(): Boolean {
        return try {
            // Token, expiry and refresh token all come from one snapshot, so the decision cannot
            // mix values from two different writes. A null snapshot falls back to no refresh.
            val state = context.sessionDataStore.data.map { preferences ->
                val shouldRefresh = preferences[KEY_ACCESS_TOKEN]?.let {
                    val expiresAt = preferences[KEY_TOKEN_EXPIRES_AT]
                    // A stored token without an expiry is never refreshed. A token already past
                    // expiry gives a negative difference and is refreshed.
                    expiresAt != null && expiresAt - System.currentTimeMillis() < TOKEN_REFRESH_BUFFER_MILLIS
                } ?: false
                Pair(shouldRefresh, preferences[KEY_REFRESH_TOKEN])
            }.firstOrNull()
            val shouldRefresh = state?.first ?: false
            val refreshToken = state?.second

            // Returns false both when no refresh is due and when one is due but no refresh token
            // is stored, so false does not show which case happened.
            if (!shouldRefresh) {
                return false
            }

            if (refreshToken.isNullOrEmpty()) {
                return false
            }

            Log.d(TAG, "Token refresh needed, attempting refresh...")

            // 调用刷新接口
            val refreshResult = ApiService.refreshToken(refreshToken)
            // Success requires both a successful result and a non-null access token. A null or
            // empty refresh token in the response keeps the stored one, because saveTokens skips
            // that key in that case.
            refreshResult.getOrNull()?.let { response ->
                // 检查新的 access token 是否存在
                val newAccessToken = response.accessToken
                if (newAccessToken != null) {
                    // 保存新的 tokens
                    saveTokens(
                        accessToken = newAccessToken,
                        refreshToken = response.refreshToken,
                        accessTokenExpiresInSeconds = response.accessTokenExpiresInSeconds,
                        refreshTokenExpiresInSeconds = response.refreshTokenExpiresInSeconds
                    )

                    Log.d(TAG, "Token refreshed successfully")
                    return true
                } else {
                    // 如果刷新后还是没有 access token，返回 false
                    return false
                }
            }

            // Reached only when the call failed or returned no response; a response without an
            // access token has already returned false without logging.
            refreshResult.exceptionOrNull()?.let { error ->
                Log.e(TAG, "Failed to refresh token: ${error.message}", error)
            }

            false
        } catch (e: Exception) {
            Log.e(TAG, "Error in refreshTokenIfNeeded", e)
            false
        }
    }

    /**
     * 清除所有会话信息（登出时调用）
     * 清除 access_token、refresh_token 和相关的过期时间等所有会话数据
     */
    suspend fun clearSession() {
        // Removing every key in one edit means readers never see a half-cleared session. Other
        // preferences in the same store are left as they are.
        context.sessionDataStore.edit { preferences ->
            // 清除所有与会话相关的数据
            preferences.remove(KEY_ACCESS_TOKEN)
            preferences.remove(KEY_REFRESH_TOKEN)
            preferences.remove(KEY_TOKEN_EXPIRES_AT)
            preferences.remove(KEY_REFRESH_TOKEN_EXPIRES_AT)
            preferences.remove(KEY_SESSION_CREATE_TIME)
            Log.d(TAG, "Session cleared")
        }
    }

    /**
     * 检查会话是否已清除
     * @return true 如果会话已清除，false 如果会话仍然存在
     */
    suspend fun isSessionCleared(): Boolean {
        // Overwritten by the first snapshot's result. It stays true only if the flow emits
        // nothing.
        var isCleared = true
        context.sessionDataStore.data
            .map { preferences ->
                // 检查所有会话相关字段是否都已清除
                preferences[KEY_ACCESS_TOKEN].isNullOrEmpty() &&
                        preferences[KEY_REFRESH_TOKEN].isNullOrEmpty() &&
                        preferences[KEY_TOKEN_EXPIRES_AT] == null &&
                        preferences[KEY_REFRESH_TOKEN_EXPIRES_AT] == null &&
                        preferences[KEY_SESSION_CREATE_TIME] == null
            }
            .take(1)
            .collect { isCleared = it }
        // An empty stored access or refresh token still counts as cleared, because only null or
        // empty is checked for those two keys.
        return isCleared
    }
}
