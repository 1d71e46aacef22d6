/*
 * Wraps five GET requests to the effect and video endpoints behind suspend functions that return a
 * Result. Each builds a parameter map with an action and adds the token only when it is non-empty.
 * The map then goes through ApiService.getFinalParams and buildUrlWithParams, and an
 * HttpURLConnection is opened on the IO dispatcher with a 15-second connect timeout and a
 * 30-second read timeout. The whole body is read and decoded with ApiService.json. Success needs
 * the SUCCESS code and non-null data; a server message, a decode error, an IOException or any
 * other exception is returned as Result.failure instead of being thrown.
 */
package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 音效与视频接口的请求（ef.php、video.php），由 ApiService 调用
 */
object ApiClient {
    /**
     * 获取音效分类
     */
    suspend fun fetchAudioCategories(token: String?): Result<List<AudioEffectCategoryData>> = withContext(Dispatchers.IO) {
        // The outer try covers building and sending the request; the inner one covers only
        // decoding, so a malformed body is reported as a parse failure and not as a network or
        // unexpected error.
        try {
            val params = mutableMapOf<String, String>()
            params["action"] = "get_effect_categories"
            // A null or empty token is left out of the query entirely.
            if (!token.isNullOrEmpty()) {
                params["token"] = token
            }

            // 获取最终参数
            val finalParams = ApiService.getFinalParams(params, false)

            // 构建完整的URL
            val fullUrl = ApiService.buildUrlWithParams(ApiConfig.AudioApi.ENDPOINT, finalParams)
            // Only the endpoint is logged here, not the full URL with its parameters.
            Log.d("ApiService", "Getting audio categories from: ${ApiConfig.AudioApi.ENDPOINT}")

            val url = URL(fullUrl)
            // The cast also holds for https URLs, whose connection class extends
            // HttpURLConnection.
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
            }

            // For a status of 400 or more, inputStream throws an IOException, so an HTTP error
            // reaches the network-failure branch with its fixed message, not the API-error branch.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            // The whole body goes to the log; the video list and detail calls log only its first
            // 200 characters.
            Log.d("ApiService", "Audio categories response: $response")

            try {
                // Decodes into the generic wrapper whose data is the list of categories.
                val apiResponse = ApiService.json.decodeFromString<ApiResponse<List<AudioEffectCategoryData>>>(response)
                // A success code with null data still fails, using the server's message or the
                // default text.
                if (apiResponse.code == ApiConfig.ResponseCode.SUCCESS && apiResponse.data != null) {
                    Log.d("ApiService", "Successfully loaded ${apiResponse.data.size} categories from ef.php")
                    Result.success(apiResponse.data)
                } else {
                    val errorMsg = apiResponse.message ?: "Failed to load categories"
                    Log.e("ApiService", "API error: $errorMsg")
                    // This failure carries only the message, with no cause.
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("ApiService", "Failed to parse categories response: ${e.message}", e)
                // The parser's message follows the prefix, and its exception stays as the cause.
                Result.failure(Exception("数据解析失败: ${e.message}", e))
            }

        } catch (e: IOException) {
            // A connect timeout after 15 seconds or a read timeout after 30 seconds is an
            // IOException and lands here; the user-facing message drops the detail, which stays in
            // the cause and the log.
            Log.e("ApiService", "Network error loading categories: ${e.message}", e)
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Unexpected error loading categories: ${e.message}", e)
            // Other exceptions are returned unchanged, without the network message.
            Result.failure(e)
        }
    }

    /**
     * 获取音效列表
     */
    suspend fun fetchAudioList(
        category: String?,
        page: Int,
        pageSize: Int,
        token: String?,
        keyword: String? = null
    ): Result<AudioEffectListData> = withContext(Dispatchers.IO) {
        // Same outer and inner try structure as fetchAudioCategories; the keyword variant of this
        // call is what searchAudioEffects uses.
        try {
            val params = mutableMapOf<String, String>()
            params["action"] = "get_effect_list"
            // page and limit are always sent; category_id and keyword are sent only when
            // non-empty.
            params["page"] = page.toString()
            params["limit"] = pageSize.toString()
            if (!category.isNullOrEmpty()) {
                // The category string is passed through unchanged as category_id.
                params["category_id"] = category
            }
            if (!keyword.isNullOrEmpty()) {
                params["keyword"] = keyword
            }
            if (!token.isNullOrEmpty()) {
                // The token is placed in the map before getFinalParams, which is called with false
                // here, as in every call of this object.
                params["token"] = token
            }

            // 获取最终参数
            val finalParams = ApiService.getFinalParams(params, false)

            // 构建完整的URL
            val fullUrl = ApiService.buildUrlWithParams(ApiConfig.AudioApi.ENDPOINT, finalParams)
            // Logs the paging values and the category; the token is not part of this line.
            Log.d("ApiService", "Getting audio list from: ${ApiConfig.AudioApi.ENDPOINT} with category=$category, page=$page, limit=$pageSize")

            val url = URL(fullUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
            }

            // Same read as in fetchAudioCategories: a status of 400 or more throws here.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            Log.d("ApiService", "Audio list response: $response")

            try {
                val apiResponse = ApiService.json.decodeFromString<ApiResponse<AudioEffectListData>>(response)
                if (apiResponse.code == ApiConfig.ResponseCode.SUCCESS && apiResponse.data != null) {
                    // A null list logs as zero items; the data is returned as it is, with its list
                    // possibly null.
                    Log.d("ApiService", "Successfully loaded audio list with total=${apiResponse.data.total}, items=${apiResponse.data.list?.size ?: 0}")
                    Result.success(apiResponse.data)
                } else {
                    val errorMsg = apiResponse.message ?: "Failed to load audio list"
                    Log.e("ApiService", "API error: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("ApiService", "Failed to parse audio list response: ${e.message}", e)
                Result.failure(Exception("数据解析失败: ${e.message}", e))
            }

        } catch (e: IOException) {
            Log.e("ApiService", "Network error loading audio list: ${e.message}", e)
            // Timeouts and unreachable hosts end here with the fixed network message.
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Unexpected error loading audio list: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 搜索音效：get_effect_list 带 keyword 参数，服务器按名称筛选
     */
    suspend fun searchAudioEffects(keyword: String, token: String?): Result<AudioEffectListData> =
        fetchAudioList(category = null, page = ApiConfig.Pagination.DEFAULT_PAGE, pageSize = ApiConfig.Pagination.MAX_LIMIT, token = token, keyword = keyword)

    /**
     * Fetch video columns
     */
    suspend fun fetchVideoColumns(token: String?): Result<List<VideoColumnData>> = withContext(Dispatchers.IO) {
        // Like fetchAudioCategories, but against the video endpoint with the action get_columns.
        return@withContext try {
            // The map starts from a pair of strings, so it is typed MutableMap<String, String> and
            // can take the token.
            val params = mutableMapOf(
                "action" to "get_columns"
            )
            if (!token.isNullOrEmpty()) {
                params["token"] = token
            }
            val finalParams = ApiService.getFinalParams(params, false)
            val urlWithParams = ApiService.buildUrlWithParams(ApiConfig.VideoApi.ENDPOINT, finalParams)
            Log.d("ApiService", "Getting video columns")
            val url = URL(urlWithParams)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Reads the whole body as text; use closes the reader even if reading fails.
            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            Log.d("ApiService", "Video columns response: $responseBody")
            try {
                // Here the response type carries the column list directly as its data.
                val response: VideoColumnListResponse = ApiService.json.decodeFromString(responseBody)
                if (response.code == ApiConfig.ResponseCode.SUCCESS && response.data != null) {
                    Log.d("ApiService", "Got ${response.data.size} video columns")
                    Result.success(response.data)
                } else {
                    val errorMsg = response.message ?: "Failed to get video columns"
                    Log.e("ApiService", "API error: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("ApiService", "Failed to parse video columns response: ${e.message}", e)
                Result.failure(Exception("数据解析失败: ${e.message}", e))
            }
        } catch (e: IOException) {
            Log.e("ApiService", "Network error getting video columns: ${e.message}", e)
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Unexpected error getting video columns: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * 获取视频列表
     * 调用服务器 video.php?action=get_video_list API获取视频列表
     * @param page 页码
     * @param limit 每页数量
     * @param orderBy 排序字段
     * @param orderDirection 排序方向
     * @param columnId 筛选栏目ID
     * @param token 用户登录令牌（可选）
     * @return Result<VideoListData> 成功返回视频列表数据，失败返回异常
     */
    suspend fun fetchVideoList(
        page: Int,
        limit: Int,
        orderBy: String,
        orderDirection: String,
        columnId: Int?,
        token: String?
    ): Result<VideoListData> = withContext(Dispatchers.IO) {
        // The success result is the value of the inner try, returned straight from withContext.
        try {
            // 构建参数
            val params = mutableMapOf<String, String>(
                "action" to "get_video_list",
                "page" to page.toString(),
                "limit" to limit.toString(),
                "order_by" to orderBy,
                "order_direction" to orderDirection
            )

            // 添加可选参数
            columnId?.let { params["column_id"] = it.toString() }

            // 如果有token，添加到参数中
            token?.let {
                // let skips null and this check skips empty, which together match the
                // isNullOrEmpty test in the other calls.
                if (it.isNotEmpty()) {
                    params["token"] = it
                }
            }

            // 使用 getFinalParams 添加公共参数和签名（不自动添加token）
            val finalParams = ApiService.getFinalParams(params, false)

            // Same endpoint as fetchVideoColumns and fetchVideoDetail; only the action differs.
            val url = ApiConfig.VideoApi.ENDPOINT
            val fullUrl = ApiService.buildUrlWithParams(url, finalParams)

            // Logs the paging and column values, not orderBy, orderDirection or the token.
            Log.d("ApiService", "Getting video list: page=$page, limit=$limit, columnId=$columnId")

            // 创建 HTTP GET 请求
            val urlConnection = URL(fullUrl)
            // A new connection is opened for each call.
            val connection = urlConnection.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000

            // 读取响应
            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }

            // 关闭连接
            connection.disconnect()

            // take(200) cuts long bodies, and the dots are appended even when the body is shorter.
            Log.d("ApiService", "Video list response: ${responseBody.take(200)}...")

            // 解析 JSON 响应
            return@withContext try {
                val videoListResponse = ApiService.json.decodeFromString<VideoListResponse>(responseBody)

                if (videoListResponse.code == ApiConfig.ResponseCode.SUCCESS && videoListResponse.data != null) {
                    Log.d("ApiService", "Got ${videoListResponse.data.list?.size ?: 0} videos")
                    // Returns the data even when its list is null; the log then counts zero
                    // videos.
                    Result.success(videoListResponse.data)
                } else {
                    val errorMsg = videoListResponse.message ?: "Failed to get video list"
                    Log.e("ApiService", "API error: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("ApiService", "Failed to parse video list response: ${e.message}", e)
                Result.failure(Exception("数据解析失败: ${e.message}", e))
            }

        } catch (e: IOException) {
            Log.e("ApiService", "Network error getting video list: ${e.message}", e)
            return@withContext Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Unexpected error getting video list: ${e.message}", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * Fetch video detail API function
     * @param videoId the video ID
     * @param token optional token, sent only when non-empty
     * @return Result containing video detail data (VideoDetailData) or error exception
     */
    suspend fun fetchVideoDetail(videoId: String, token: String?): Result<VideoDetailData> = withContext(Dispatchers.IO) {
        return@withContext try {
            // The video ID is sent as the given string, unchanged.
            val params = mutableMapOf(
                "action" to "get_video_detail",
                "video_id" to videoId
            )
            if (!token.isNullOrEmpty()) {
                params["token"] = token
            }
            // Common parameters are added the same way as in the list call.
            val finalParams = ApiService.getFinalParams(params, false)
            val urlWithParams = ApiService.buildUrlWithParams(ApiConfig.VideoApi.ENDPOINT, finalParams)
            Log.d("ApiService", "Getting video detail: videoId=$videoId")
            val url = URL(urlWithParams)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            // Like the list call, this logs only the first 200 characters of the body.
            Log.d("ApiService", "Video detail response: ${responseBody.take(200)}...")
            try {
                val response: VideoDetailResponse = ApiService.json.decodeFromString(responseBody)
                if (response.code == ApiConfig.ResponseCode.SUCCESS && response.data != null) {
                    Log.d("ApiService", "Got video detail: ${response.data.title}")
                    Result.success(response.data)
                } else {
                    val errorMsg = response.message ?: "Failed to get video detail"
                    Log.e("ApiService", "API error: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("ApiService", "Failed to parse video detail response: ${e.message}", e)
                Result.failure(Exception("数据解析失败: ${e.message}", e))
            }
        } catch (e: IOException) {
            Log.e("ApiService", "Network error getting video detail: ${e.message}", e)
            // Same fixed network message as the other calls; the details stay in the cause and the
            // log.
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            Log.e("ApiService", "Unexpected error getting video detail: ${e.message}", e)
            Result.failure(e)
        }
    }
}
