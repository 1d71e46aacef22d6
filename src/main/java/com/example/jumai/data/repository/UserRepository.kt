/*
 * Builds the signed-in user's state from two stores: profile values held by UserPreferences and
 * token values held by SessionManager. getCurrentUser merges both stores' flows into one User
 * stream. register and login call ApiService, and only when the reply has a token and a user do
 * they write the profile values and tokens locally. logout clears both stores, and
 * restoreSessionIfNeeded checks the session flag before asking SessionManager to refresh.
 */
package com.example.jumai.data.repository

import android.content.Context
import android.util.Log
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.manager.SessionManager
import com.example.jumai.data.model.User
import com.example.jumai.data.model.UserLevel
import com.example.jumai.data.model.VipStatus
import com.example.jumai.network.ApiService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class UserRepository(
    private val context: Context,
    private val userPreferences: UserPreferences
) {
    /**
     * Obtained once per repository from SessionManager.getInstance with this repository's context,
     * and used by every session read and write below.
     */
    private val sessionManager = SessionManager.getInstance(context)

    /**
     * combine emits nothing until each of the eight source flows has emitted at least once, then
     * emits again whenever any one of them changes.
     */
    fun getCurrentUser(): Flow<User?> {
        /**
         * 会话信息数据类
         */
        data class SessionInfo(
            val accessToken: String?,
            val refreshToken: String?,
            val expiresAt: Long,
            val hasSession: Boolean,
            val createTime: Long
        )

        // 基本用户信息流
        val userInfoFlow = combine(
            userPreferences.username,
            userPreferences.isLoggedIn,
            userPreferences.joinDate
        ) { username, isLoggedIn, joinDate ->
            Triple(username, isLoggedIn, joinDate)
        }

        // 会话信息流（包含expires_at）
        val sessionInfoFlow = combine(
            sessionManager.getAccessToken(),
            sessionManager.getRefreshToken(),
            sessionManager.getTokenExpiresAt(),
            sessionManager.getHasValidSession(),
            sessionManager.getSessionCreateTime()
        ) { accessToken, refreshToken, expiresAt, hasSession, createTime ->
            SessionInfo(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
                hasSession = hasSession,
                createTime = createTime
            )
        }

        // A profile where isLoggedIn is true but the username is "" still yields null, so both
        // conditions must hold to get a User.
        return combine(userInfoFlow, sessionInfoFlow) { userInfo, sessionInfo ->
            val (username, isLoggedIn, joinDate) = userInfo
            
            if (isLoggedIn && username.isNotEmpty()) {
                // 默认等级
                val level = UserLevel.GOLD
                
                // 默认VIP状态
                val status = VipStatus.NONE
                
                // Stored values of zero or below become null, so an expiresAt of 0 gives
                // tokenExpiresAt = null, while 5000 is kept as 5000.
                User(
                    username = username,
                    level = level,
                    vipStatus = status,
                    joinDate = joinDate,
                    accessToken = sessionInfo.accessToken,
                    refreshToken = sessionInfo.refreshToken,
                    tokenExpiresAt = if (sessionInfo.expiresAt > 0) sessionInfo.expiresAt else null,
                    isSessionValid = sessionInfo.hasSession,
                    sessionCreateTime = if (sessionInfo.createTime > 0) sessionInfo.createTime else null
                )
            } else {
                null
            }
        }
    }

    /**
     * Reads the preferences flag, which is separate from the SessionManager flag in
     * hasValidSession, so the two can disagree until logout clears both.
     */
    fun isLoggedIn(): Flow<Boolean> {
        return userPreferences.isLoggedIn
    }

    fun hasValidSession(): Flow<Boolean> {
        return sessionManager.getHasValidSession()
    }

    fun getAccessToken(): Flow<String?> {
        return sessionManager.getAccessToken()
    }

    /**
     * Failures from ApiService.register pass through mapCatching unchanged, exceptions inside the
     * mapping block become Result.failure, and the outer catch covers anything thrown outside it.
     */
    suspend fun register(username: String, password: String, promoCode: String = ""): Result<User> {
        return try {
            Log.d(TAG, "Registering user: $username")
            
            // 调用后端API进行注册
            ApiService.register(username, password, promoCode).mapCatching { authResponse ->
                // 保存用户数据到本地 (带容错处理，避免后端字段缺失导致整体失败)
                val token = authResponse.accessToken ?: ""
                val respUser = authResponse.user
                // Local state is written only when both a non-empty token and a user object came
                // back; otherwise the stored login state is left as it was and a failure is
                // returned.
                if (token.isNotEmpty() && respUser != null) {
                    // If the server user has no username, the name the caller typed is stored
                    // instead.
                    userPreferences.setUsername(respUser.username ?: username)
                    userPreferences.setLoggedIn(true)
                    // The join date is the local time of this call, not a value taken from the
                    // server reply.
                    userPreferences.setJoinDate(System.currentTimeMillis())
                    
                    // 使用SessionManager保存令牌信息和过期时间
                    sessionManager.saveTokens(
                        accessToken = token,
                        refreshToken = authResponse.refreshToken,
                        accessTokenExpiresInSeconds = authResponse.accessTokenExpiresInSeconds,
                        refreshTokenExpiresInSeconds = authResponse.refreshTokenExpiresInSeconds
                    )
                    
                    Log.d(TAG, "Registration successful for user: $username, Token saved to SessionManager")
                } else {
                    Log.e(TAG, "Registration response missing token or user data")
                    // mapCatching catches this exception and returns it as a failure carrying this
                    // message, so no local state has been written on this path.
                    throw IllegalStateException("服务器未返回登录信息")
                }
                
                // The returned User is built only once the session was saved above.
                User(
                    username = respUser?.username ?: username,
                    level = UserLevel.GOLD,
                    joinDate = System.currentTimeMillis(),
                    accessToken = token,
                    refreshToken = authResponse.refreshToken,
                    isSessionValid = true
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Registration error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Follows the same steps as register, with the same rule that a token and a user object are
     * both needed before anything is stored.
     */
    suspend fun login(username: String, password: String): Result<User> {
        return try {
            Log.d(TAG, "Logging in user: $username")
            
            // 调用后端API进行登录
            ApiService.login(username, password).mapCatching { authResponse ->
                // 保存用户数据到本地 (带容错处理，避免后端字段缺失导致整体失败)
                val token = authResponse.accessToken ?: ""
                val respUser = authResponse.user
                if (token.isNotEmpty() && respUser != null) {
                    userPreferences.setUsername(respUser.username ?: username)
                    userPreferences.setLoggedIn(true)
                    // Each successful login overwrites the stored join date with the current time,
                    // so joinDate reflects the latest login rather than the first one.
                    userPreferences.setJoinDate(System.currentTimeMillis())
                    
                    // 使用SessionManager保存令牌信息和过期时间
                    sessionManager.saveTokens(
                        accessToken = token,
                        refreshToken = authResponse.refreshToken,
                        accessTokenExpiresInSeconds = authResponse.accessTokenExpiresInSeconds,
                        refreshTokenExpiresInSeconds = authResponse.refreshTokenExpiresInSeconds
                    )
                    
                    Log.d(TAG, "Login successful for user: $username, Token saved to SessionManager")
                } else {
                    Log.e(TAG, "Login response missing token or user data")
                    throw IllegalStateException("服务器未返回登录信息")
                }
                
                // joinDate here is read from the clock a second time, so it can differ by a few
                // milliseconds from the value stored above.
                User(
                    username = respUser?.username ?: username,
                    level = UserLevel.GOLD,
                    joinDate = System.currentTimeMillis(),
                    accessToken = token,
                    refreshToken = authResponse.refreshToken,
                    isSessionValid = true
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Login error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Preferences are cleared before the session. If userPreferences.logout throws, clearSession
     * is skipped, and the error is only logged because the caller gets no result.
     */
    suspend fun logout() {
        try {
            userPreferences.logout()
            sessionManager.clearSession()
            Log.d(TAG, "User logout successful, all session data cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Logout error: ${e.message}", e)
        }
    }

    /**
     * An empty name is ignored without any signal, and only the local preference changes because
     * no server call is made.
     */
    suspend fun updateUsername(newUsername: String) {
        if (newUsername.isNotEmpty()) {
            userPreferences.setUsername(newUsername)
        }
    }

    /**
     * favoritesCount is the size of the favorites collection, and the stats are re-emitted when
     * either source flow changes.
     */
    fun getUserStats(): Flow<UserStats> {
        return combine(
            userPreferences.favorites,
            userPreferences.playCount
        ) { favorites, playCount ->
            UserStats(
                favoritesCount = favorites.size,
                playCount = playCount
            )
        }
    }

    /**
     * 检查并恢复会话
     */
    suspend fun restoreSessionIfNeeded(): Boolean {
        // Returns true whenever the session flag is set and the refresh call does not throw. It
        // returns false when there is no session or when any step throws.
        return try {
            Log.d(TAG, "Attempting to restore session...")
            
            // 检查是否有有效会话
            // Only the current value is read; the DataStore flow never completes by itself.
            val hasValidSession = sessionManager.getHasValidSession().first()
            if (!hasValidSession) {
                Log.d(TAG, "No valid session to restore")
                return false
            }
            
            // 尝试静默刷新令牌
            val refreshed = sessionManager.refreshTokenIfNeeded()
            if (refreshed) {
                Log.d(TAG, "Session refreshed successfully")
                return true
            } else {
                Log.d(TAG, "Session is still valid")
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore session: ${e.message}", e)
            false
        }
    }

    /**
     * TAG is the log tag used by every Log call in this class.
     */
    private companion object {
        private const val TAG = "UserRepository"
    }
}
