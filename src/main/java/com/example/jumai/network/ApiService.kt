package com.example.jumai.network

import android.content.Context
import android.util.Log
import com.example.jumai.data.manager.SessionManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * API 服务接口
 */
object ApiService {

    const val TAG = "ApiService"

    private var sessionManager: SessionManager? = null

    /**
     * JSON 解析器配置
     */
    val json = Json {
        ignoreUnknownKeys = true  // 忽略未知字段
        isLenient = true          // 宽松模式
    }

    fun init(context: Context) {
        sessionManager = SessionManager.getInstance(context)
    }

    /**
     * 获取有效的 access token（必要时先刷新）
     */
    suspend fun getValidAccessToken(): String? {
        val manager = sessionManager ?: return null
        manager.refreshTokenIfNeeded()
        return manager.accessToken.firstOrNull()
    }

    /**
     * 需要时把当前 token 追加到请求参数中
     */
    suspend fun getFinalParams(params: Map<String, String>, autoIncludeToken: Boolean): Map<String, String> {
        if (!autoIncludeToken) return params

        val token = sessionManager?.let { manager ->
            manager.refreshTokenIfNeeded()
            manager.accessToken.firstOrNull()
        }

        return if (!token.isNullOrEmpty()) {
            params + ("token" to token)
        } else {
            params
        }
    }

    /**
     * 快捷 GET 请求
     */
    suspend inline fun <reified T> get(
        url: String,
        params: Map<String, String> = emptyMap(),
        autoIncludeToken: Boolean = true
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val finalParams = getFinalParams(params, autoIncludeToken)
            val urlWithParams = buildUrlWithParams(url, finalParams)
            Log.d(TAG, "GET request: $url")

            val connection = URL(urlWithParams).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "application/json")
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                readResponse<T>(connection)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 快捷 POST 请求
     */
    suspend inline fun <reified T> post(
        url: String,
        params: Map<String, String> = emptyMap(),
        autoIncludeToken: Boolean = false
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val finalParams = getFinalParams(params, autoIncludeToken)
            Log.d(TAG, "POST request: $url")

            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.setRequestProperty("Accept", "application/json")
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // 发送 POST 数据
                val postData = buildPostData(finalParams)
                connection.outputStream.bufferedWriter().use { writer ->
                    writer.write(postData)
                }

                readResponse<T>(connection)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * 统一处理响应
     */
    inline fun <reified T> readResponse(
        connection: HttpURLConnection
    ): Result<T> {
        val responseCode = connection.responseCode
        Log.d(TAG, "Response code: $responseCode")

        val responseBody = if (responseCode == 200) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }

        Log.d(TAG, "Response body: $responseBody")

        return when (responseCode) {
            200 -> {
                // 尝试解析为 ApiResponse
                try {
                    val response = json.decodeFromString<ApiResponse<T>>(responseBody)
                    if (response.code == 200) {
                        if (response.data != null) {
                            Result.success(response.data)
                        } else {
                            Result.failure(Exception("服务器返回空数据"))
                        }
                    } else {
                        Result.failure(Exception(response.message ?: "API returned error code: ${response.code}"))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Parse error: ${e.message}")
                    Result.failure(Exception("数据解析失败", e))
                }
            }
            400 -> {
                Result.failure(Exception("请求参数错误：${responseBody}"))
            }
            401 -> {
                Result.failure(Exception("登录已过期，请重新登录"))
            }
            else -> {
                Result.failure(Exception("服务器错误，请稍后重试"))
            }
        }
    }

    /**
     * 构建带参数的 GET 请求 URL
     */
    fun buildUrlWithParams(baseUrl: String, params: Map<String, String>): String {
        if (params.isEmpty()) return baseUrl

        val paramString = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }

        return if (baseUrl.contains("?")) {
            "$baseUrl&$paramString"
        } else {
            "$baseUrl?$paramString"
        }
    }

    /**
     * 构建 POST 请求数据
     */
    fun buildPostData(params: Map<String, String>): String {
        return params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
    }

    /**
     * 登录请求
     */
    suspend fun login(username: String, password: String): Result<LoginResponseData> {
        val params = mapOf(
            "action" to "login",
            "username" to username,
            "password" to password
        )

        return post("http://api.service.example/user.php", params, autoIncludeToken = false)
    }

    /**
     * 注册请求
     */
    suspend fun register(
        username: String,
        password: String,
        promoCode: String? = null
    ): Result<LoginResponseData> {
        val params = mutableMapOf(
            "action" to "register",
            "username" to username,
            "password" to password
        )

        if (!promoCode.isNullOrEmpty()) {
            params["promo_code"] = promoCode
        }

        return post("http://api.service.example/user.php", params, autoIncludeToken = false)
    }

    /**
     * 刷新 Token
     */
    suspend fun refreshToken(token: String): Result<RefreshTokenResponseData> {
        val params = mapOf(
            "action" to "refresh_token",
            "token" to token
        )

        return post("http://api.service.example/user.php", params, autoIncludeToken = false)
    }

    /**
     * 退出登录
     */
    suspend fun logout(token: String): Result<Unit> {
        val params = mapOf(
            "action" to "logout",
            "token" to token
        )

        return post("http://api.service.example/user.php", params, autoIncludeToken = false)
    }

    /**
     * 获取用户信息（使用 GET 方式，自动携带 token）
     */
    suspend fun getUserProfile(token: String): Result<UserData> {
        val params = mapOf(
            "action" to "get_profile",
            "token" to token
        )

        // 使用 GET 方式，autoIncludeToken = true 会自动从 SessionManager 获取 token 追加到参数中
        return get("http://api.service.example/user.php", params, autoIncludeToken = true)
    }

    /**
     * 获取音效分类列表
     */
    suspend fun getAudioCategories(token: String? = null): Result<List<AudioEffectCategoryData>> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.fetchAudioCategories(token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 获取音效列表
     */
    suspend fun getAudioList(
        categoryId: String? = null,
        page: Int = 1,
        limit: Int = 20,
        token: String? = null
    ): Result<AudioEffectListData> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.fetchAudioList(category = categoryId, page = page, pageSize = limit, token = token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 搜索音效
     */
    suspend fun searchAudioEffects(keyword: String, token: String? = null): Result<AudioEffectListData> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.searchAudioEffects(keyword, token = token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 提交反馈
     */
    suspend fun submitFeedback(
        type: String,
        title: String,
        description: String,
        contactInfo: String? = null
    ): Result<FeedbackResponseData> {
        val params = mutableMapOf<String, String>(
            "action" to "submit_feedback",
            "feedback_type" to type,
            "title" to title,
            "description" to description
        )
        if (contactInfo != null && contactInfo.isNotEmpty()) {
            params["contact_info"] = contactInfo
        }

        return post("http://api.service.example/feedback.php", params, autoIncludeToken = true)
    }

    /**
     * 获取视频专栏列表
     */
    suspend fun getVideoColumns(token: String? = null): Result<List<VideoColumnData>> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.fetchVideoColumns(token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 获取视频列表
     */
    suspend fun getVideoList(
        columnId: Int? = null,
        page: Int = 1,
        limit: Int = 20,
        orderBy: String = "created_at",
        orderDirection: String = "DESC",
        token: String? = null
    ): Result<VideoListData> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.fetchVideoList(page, limit, orderBy, orderDirection, columnId, token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * 获取视频详情
     */
    suspend fun getVideoDetail(videoId: String, token: String? = null): Result<VideoDetailData> {
        return withContext(Dispatchers.IO) {
            try {
                ApiClient.fetchVideoDetail(videoId, token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
