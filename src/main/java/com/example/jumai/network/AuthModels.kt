/*
 * Holds the kotlinx-serializable payloads for login, registration, token refresh, profile and
 * feedback responses; every field is nullable with a null default, so a key absent from the JSON
 * decodes to null instead of failing.
 */
package com.example.jumai.network

import kotlinx.serialization.Serializable

/**
 * 登录/注册响应数据（user.php login、register）
 */
@Serializable
data class LoginResponseData(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpiresInSeconds: Long? = null,
    val refreshTokenExpiresInSeconds: Long? = null,
    val user: LoginUserData? = null
)

/**
 * Nested under user in LoginResponseData; carries only the username.
 */
@Serializable
data class LoginUserData(
    val username: String? = null
)

/**
 * 刷新 Token 响应数据（user.php refresh_token）
 */
@Serializable
data class RefreshTokenResponseData(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpiresInSeconds: Long? = null,
    val refreshTokenExpiresInSeconds: Long? = null
)

/**
 * 用户资料（user.php get_profile）
 */
@Serializable
data class UserData(
    val username: String? = null,
    val createdAt: String? = null
)

/**
 * 反馈提交结果（feedback.php submit_feedback）
 */
@Serializable
data class FeedbackResponseData(
    val id: Int? = null
)
