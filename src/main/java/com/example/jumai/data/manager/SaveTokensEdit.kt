package com.example.jumai.data.manager

import android.util.Log
import androidx.datastore.preferences.core.MutablePreferences
import java.util.concurrent.TimeUnit

private suspend fun saveTokensEdit(
    preferences: MutablePreferences,
    accessToken: String,
    accessTokenExpiresInSeconds: Long?,
    refreshToken: String?,
    refreshTokenExpiresInSeconds: Long?
) {
    // One timestamp feeds every expiry and the create time so they agree.
    val now = System.currentTimeMillis()
    preferences[SessionManager.KEY_ACCESS_TOKEN] = accessToken
    val accessExpiresAt = accessTokenExpiresInSeconds?.let {
        now + TimeUnit.SECONDS.toMillis(it)
    } ?: (now + TimeUnit.DAYS.toMillis(7)) // Default 7 days
    preferences[SessionManager.KEY_TOKEN_EXPIRES_AT] = accessExpiresAt
    
    // Null or empty refresh token leaves any earlier refresh token and expiry untouched.
    if (!refreshToken.isNullOrEmpty()) {
        preferences[SessionManager.KEY_REFRESH_TOKEN] = refreshToken
        val refreshExpiresAt = refreshTokenExpiresInSeconds?.let {
            now + TimeUnit.SECONDS.toMillis(it)
        } ?: (now + TimeUnit.DAYS.toMillis(30)) // Default 30 days
        preferences[SessionManager.KEY_REFRESH_TOKEN_EXPIRES_AT] = refreshExpiresAt
    }
    preferences[SessionManager.KEY_SESSION_CREATE_TIME] = now
    Log.d("SessionManager", "Tokens saved. Access token expires at: $accessExpiresAt")
}
