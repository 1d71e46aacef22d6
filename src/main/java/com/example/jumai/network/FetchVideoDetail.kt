package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Fetch video detail API function
 * @param videoId the video ID
 * @param token optional token, sent only when non-empty
 * @return Result containing video detail data (VideoDetailData) or error exception
 */
suspend fun ApiService.getVideoDetail(videoId: String, token: String?): Result<VideoDetailData> = withContext(Dispatchers.IO) {
    return@withContext try {
        val params = mutableMapOf(
            "action" to "get_video_detail",
            "video_id" to videoId
        )
        if (!token.isNullOrEmpty()) {
            params["token"] = token
        }
        val finalParams = getFinalParams(params, false)
        val urlWithParams = buildUrlWithParams("http://api.videoservice.example/video.php", finalParams)
        Log.d("ApiService", "Getting video detail: videoId=$videoId")
        val url = URL(urlWithParams)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        Log.d("ApiService", "Video detail response: ${responseBody.take(200)}...")
        try {
            val response: VideoDetailResponse = json.decodeFromString(responseBody)
            if (response.code == 200 && response.data != null) {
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
        Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Unexpected error getting video detail: ${e.message}", e)
        Result.failure(e)
    }
}
