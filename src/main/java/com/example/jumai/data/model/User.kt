/*
 * Holds one user's profile, membership tier and VIP state, activity counters and session tokens in
 * one immutable value. Only username has no default, so a User can be built from a name alone and
 * changed through copy().
 */
package com.example.jumai.data.model

/**
 * joinDate defaults to the clock reading in epoch milliseconds when the constructor is called
 * without one.
 */
data class User(
    val id: String? = null,
    val username: String,
    val nickname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val bio: String? = null,
    val level: UserLevel = UserLevel.NORMAL,
    val vipStatus: VipStatus = VipStatus.NONE,
    val vipExpireDate: Long? = null,
    val joinDate: Long = System.currentTimeMillis(),
    val lastLoginTime: Long? = null,
    val totalFavorites: Int = 0,
    val totalPlaylists: Int = 0,
    val totalPlayCount: Int = 0,
    val credits: Int = 0,
    // 会话相关
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val tokenExpiresAt: Long? = null,
    val isSessionValid: Boolean = false,
    val sessionCreateTime: Long? = null
)
