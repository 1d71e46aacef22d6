/*
 * Sends form-encoded HTTP requests to the backend and turns each reply into a Result. get and post
 * first use getFinalParams, which can refresh and add the session token. They then encode the
 * parameters into the query string or body and open an HttpURLConnection on the IO dispatcher.
 * readResponse sends the request, picks the stream by status and decodes the ApiResponse envelope
 * with the shared json. The endpoint methods set an action parameter and a token policy, while the
 * audio and video methods delegate to ApiClient and turn thrown exceptions into failures. Until
 * init is called, no token is ever added.
 */
package com.example.jumai.network

import android.content.Context
import android.util.Log
import com.example.jumai.data.manager.SessionManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * API 服务接口
 */
object ApiService {

    const val TAG = "ApiService"

    /**
     * Set only by init; while null, getValidAccessToken returns null and getFinalParams leaves the
     * parameters unchanged.
     */
    private var sessionManager: SessionManager? = null

    /**
     * JSON 解析器配置
     */
    val json = Json {
        // Public because the public inline readResponse reads it, and a public inline function
        // cannot reference private members; one instance serves every decode, so a change here
        // affects all endpoints.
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
        // Without init there is no manager, so this returns null without attempting a refresh.
        val manager = sessionManager ?: return null
        // The refresh runs before the read so the first value taken from the accessToken flow
        // reflects any new token; firstOrNull yields null if the flow completes without emitting.
        manager.refreshTokenIfNeeded()
        return manager.accessToken.firstOrNull()
    }

    /**
     * 需要时把当前 token 追加到请求参数中
     */
    suspend fun getFinalParams(params: Map<String, String>, autoIncludeToken: Boolean): Map<String, String> {
        // With autoIncludeToken false the map is returned as is and no refresh is attempted.
        if (!autoIncludeToken) return params

        val token = sessionManager?.let { manager ->
            manager.refreshTokenIfNeeded()
            manager.accessToken.firstOrNull()
        }

        // A null or empty token leaves params unchanged. In map plus the right pair wins on a
        // duplicate key, so {action=get_profile, token=a} with session token b becomes
        // {action=get_profile, token=b}.
        return if (!token.isNullOrEmpty()) {
            params + ("token" to token)
        } else {
            params
        }
    }

    /**
     * 快捷 GET 请求（参数拼接在 URL）
     * Never throws for request failures. Every outcome is returned as a Result, and an IOException
     * becomes a network-failure message that keeps the cause.
     */
    suspend inline fun <reified T> get(
        url: String,
        params: Map<String, String> = emptyMap(),
        autoIncludeToken: Boolean = true
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            // The token lookup may suspend for a refresh; it runs before the URL is built so the
            // token lands in the query string.
            val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
            val urlWithParams = ApiService.buildUrlWithParams(url, finalParams)
            // Only the base url is logged, not the encoded query that carries the token.
            Log.d("ApiService", "GET: $url?... (Token ${if (autoIncludeToken) "included" else "excluded"})")
            // Opening the connection and the apply block below send nothing; readResponse triggers
            // the request.
            val connection = URL(urlWithParams).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                connectTimeout = 15000
                readTimeout = 30000
            }
            val result = readResponse<T>(connection)
            // Reached after readResponse returns; the streams it read were already closed by use.
            connection.disconnect()
            result
        } catch (e: IOException) {
            Log.e("ApiService", "Network error: ${e.message}")
            // A SocketTimeoutException from the 15 s or 30 s limits is also an IOException, so it
            // gets this message too.
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Request error: ${e.message}")
            // Other exceptions are returned as the failure without wrapping.
            Result.failure(e)
        }
    }

    /**
     * POST 请求方法（参数以表单形式放在 body）
     * @param T 响应数据类型
     * @param params 请求参数（业务参数）
     * @param autoIncludeToken 是否自动添加token
     * @param url 请求的完整URL
     * @return Result<T> 成功返回 data 字段，失败返回异常信息
     */
    suspend inline fun <reified T> post(
        url: String,
        params: Map<String, String> = emptyMap(),
        autoIncludeToken: Boolean = false
    ): Result<T> = withContext(Dispatchers.IO) {
        // Unlike get, post defaults to autoIncludeToken false, so callers must opt in to send the
        // session token.
        try {
            // 使用 getFinalParams 添加公共参数和签名
            val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
            
            // 构建 POST 数据
            val postData = ApiService.buildPostData(finalParams)
            // Parameters are not logged, so the passwords sent by login and register stay out of
            // the log.
            Log.d("ApiService", "POST: $url with params (Token ${if (autoIncludeToken) "included" else "excluded"})")
            val body = postData.toByteArray(Charsets.UTF_8)
            
            // 创建 HTTP POST 请求
            val urlConnection = URL(url)
            val connection = urlConnection.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // doOutput must be true before outputStream is requested, otherwise HttpURLConnection
            // refuses to open it for writing.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Accept", "application/json")
            // The length counts the UTF-8 bytes written below, not the characters.
            connection.setRequestProperty("Content-Length", body.size.toString())
            
            // 写入请求体
            // The body must be fully written before responseCode is read, because reading the code
            // commits the request.
            connection.outputStream.use { os ->
                os.write(body)
                // use closes the stream after the flush; the connection stays open for
                // readResponse to read the reply.
                os.flush()
            }
            
            val result = readResponse<T>(connection)
            
            // 关闭连接
            connection.disconnect()
            result
        } catch (e: IOException) {
            Log.e("ApiService", "Network error: ${e.message}")
            // The labelled returns give the same result as the plain expression form used in get.
            return@withContext Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Request error: ${e.message}")
            return@withContext Result.failure(e)
        }
    }

    /**
     * 统一处理响应
     */
    inline fun <reified T> readResponse(
        connection: HttpURLConnection
    ): Result<T> {
        // 读取响应
        // Reading responseCode sends the request and blocks until headers arrive or the 15 s
        // connect or 30 s read timeout expires.
        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")
        
        // inputStream is read only for 200 because it throws for error statuses. Other codes read
        // errorStream, which is null when the server sent no body, giving an empty string.
        val responseBody = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }
        
        Log.d("ApiService", "Response body: $responseBody")
        
        // 根据响应码处理结果
        return when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // 解析 JSON 响应
                // HTTP 200 alone is not success. The JSON code must also be 200 and data
                // non-null; a code of 200 with null data is its own failure.
                try {
                    // 用 T 的序列化器构建 ApiResponse<T> 的解析器
                    val apiResponse = ApiService.json.decodeFromString(
                        ApiResponse.serializer(ApiService.json.serializersModule.serializer<T>()),
                        responseBody
                    )
                    
                    if (apiResponse.code == ApiConfig.ResponseCode.SUCCESS) {
                        val data = apiResponse.data
                        if (data != null) {
                            Result.success(data)
                        } else {
                            Result.failure(Exception("服务器返回空数据"))
                        }
                    } else {
                        // Without a message the code is shown instead, so a code of 500 yields
                        // "API returned error code: 500".
                        val errorMsg = apiResponse.message 
                            ?: "API returned error code: ${apiResponse.code}"
                        Result.failure(Exception(errorMsg))
                    }
                } catch (e: Exception) {
                    Log.e("ApiService", "Parse error: ${e.message}")
                    // Malformed JSON, a missing required field or a type mismatch all end here,
                    // with the parse exception kept as the cause.
                    Result.failure(Exception("数据解析失败", e))
                }
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                // The raw error body is appended, or nothing when errorStream supplied none.
                Result.failure(Exception("请求参数错误：$responseBody"))
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                // A 401 gives only the re-login message; no refresh or retry happens here.
                Result.failure(Exception("登录已过期，请重新登录"))
            }
            else -> {
                // Every other status, including other 2xx codes such as 201 or 204, lands here and
                // its body is discarded.
                Result.failure(Exception("服务器错误，请稍后重试"))
            }
        }
    }

    /**
     * 构建带参数的 GET 请求 URL
     */
    fun buildUrlWithParams(baseUrl: String, params: Map<String, String>): String {
        // An empty map returns baseUrl unchanged, so no trailing ? is added.
        if (params.isEmpty()) return baseUrl

        // Keys and values are form-encoded, so a space becomes + and & becomes %26, e.g. {q=a b}
        // gives q=a+b.
        val paramString = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }

        // A base that already has a query gets & instead of a second ?, so api?x=1 plus q=a
        // becomes api?x=1&q=a.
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
        // Uses the same encoding as the query string. An empty map yields an empty string and thus
        // a zero-length body.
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

        // Credentials travel in the form body, not the url, and autoIncludeToken false keeps any
        // stored session token out of the request.
        return post(ApiConfig.UserApi.ENDPOINT, params, autoIncludeToken = false)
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

        // A null or empty promo code is left out rather than sent as an empty field.
        if (!promoCode.isNullOrEmpty()) {
            params["promo_code"] = promoCode
        }

        return post(ApiConfig.UserApi.ENDPOINT, params, autoIncludeToken = false)
    }

    /**
     * 刷新 Token
     */
    suspend fun refreshToken(token: String): Result<RefreshTokenResponseData> {
        val params = mapOf(
            "action" to "refresh_token",
            "token" to token
        )

        // The token to refresh is passed explicitly; with autoIncludeToken false, getFinalParams
        // neither adds another token nor calls refreshTokenIfNeeded.
        return post(ApiConfig.UserApi.ENDPOINT, params, autoIncludeToken = false)
    }

    /**
     * 退出登录
     */
    suspend fun logout(token: String): Result<Unit> {
        val params = mapOf(
            "action" to "logout",
            "token" to token
        )

        // Result<Unit> still goes through readResponse, so success needs JSON code 200 and
        // non-null data in the envelope.
        return post(ApiConfig.UserApi.ENDPOINT, params, autoIncludeToken = false)
    }

    /**
     * 获取用户信息（使用 GET 方式，自动携带 token）
     */
    suspend fun getUserProfile(token: String): Result<UserData> {
        // This explicit token is sent only when the session has no token; otherwise getFinalParams
        // replaces it with the session's token.
        val params = mapOf(
            "action" to "get_profile",
            "token" to token
        )

        // 使用 GET 方式，autoIncludeToken = true 会自动从 SessionManager 获取 token 追加到参数中
        return get(ApiConfig.UserApi.ENDPOINT, params, autoIncludeToken = true)
    }

    /**
     * 获取音效分类列表
     */
    suspend fun getAudioCategories(token: String? = null): Result<List<AudioEffectCategoryData>> {
        // The call runs on the IO dispatcher. Any exception thrown by ApiClient becomes a failed
        // Result instead of propagating.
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
        page: Int = ApiConfig.Pagination.DEFAULT_PAGE,
        limit: Int = ApiConfig.Pagination.DEFAULT_LIMIT,
        token: String? = null
    ): Result<AudioEffectListData> {
        return withContext(Dispatchers.IO) {
            try {
                // limit is passed as pageSize; the named arguments keep this mapping correct
                // regardless of ApiClient's parameter order.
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
                // Same wrapping as getAudioCategories; keyword is passed as given, without
                // trimming or a check for empty.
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
        // Follows the same rule as register's promo code: null or empty contact info is omitted.
        if (contactInfo != null && contactInfo.isNotEmpty()) {
            params["contact_info"] = contactInfo
        }

        // Feedback goes to its own endpoint and, unlike the other post calls here, opts in to the
        // session token.
        return post(ApiConfig.FeedbackApi.ENDPOINT, params, autoIncludeToken = true)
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
        page: Int = ApiConfig.Pagination.DEFAULT_PAGE,
        limit: Int = ApiConfig.Pagination.DEFAULT_LIMIT,
        orderBy: String = "created_at",
        orderDirection: String = "DESC",
        token: String? = null
    ): Result<VideoListData> {
        return withContext(Dispatchers.IO) {
            try {
                // The arguments are positional and follow a different order from this method's
                // parameters, so they must match fetchVideoList's declaration exactly. By default,
                // results are ordered by created_at descending.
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
                // videoId is a String, unlike the Int columnId of getVideoList, and is forwarded
                // unchanged.
                ApiClient.fetchVideoDetail(videoId, token)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
