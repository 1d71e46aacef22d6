package com.example.jumai.network

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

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
suspend fun getVideoList(
    page: Int,
    limit: Int,
    orderBy: String,
    orderDirection: String,
    columnId: Int?,
    token: String?
): Result<VideoListData> = withContext(Dispatchers.IO) {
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
            if (it.isNotEmpty()) {
                params["token"] = it
            }
        }
        
        // 使用 getFinalParams 添加公共参数和签名（不自动添加token）
        val finalParams = ApiService.getFinalParams(params, false)
        
        val url = "http://api.example/video.php"
        val fullUrl = ApiService.buildUrlWithParams(url, finalParams)
        
        Log.d("ApiService", "Getting video list: page=$page, limit=$limit, columnId=$columnId")
        
        // 创建 HTTP GET 请求
        val urlConnection = URL(fullUrl)
        val connection = urlConnection.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        
        // 读取响应
        val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
        
        // 关闭连接
        connection.disconnect()
        
        Log.d("ApiService", "Video list response: ${responseBody.take(200)}...")
        
        // 解析 JSON 响应
        return@withContext try {
            val videoListResponse = ApiService.json.decodeFromString<VideoListResponse>(responseBody)
            
            if (videoListResponse.code == 200 && videoListResponse.data != null) {
                Log.d("ApiService", "Got ${videoListResponse.data.list?.size ?: 0} videos")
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
        
    } catch (e: java.io.IOException) {
        Log.e("ApiService", "Network error getting video list: ${e.message}", e)
        return@withContext Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Unexpected error getting video list: ${e.message}", e)
        return@withContext Result.failure(e)
    }
}
