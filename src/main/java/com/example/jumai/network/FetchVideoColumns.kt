package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * Fetch video columns
 */
suspend fun ApiService.getVideoColumns(token: String?): Result<List<VideoColumnData>> = withContext(Dispatchers.IO) {
    return@withContext try {
        val params = mutableMapOf(
            "action" to "get_columns"
        )
        if (!token.isNullOrEmpty()) {
            params["token"] = token
        }
        val finalParams = getFinalParams(params, false)
        val urlWithParams = buildUrlWithParams("http://api.videoservice.example/video.php", finalParams)
        Log.d("ApiService", "Getting video columns")
        val url = URL(urlWithParams)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()
        Log.d("ApiService", "Video columns response: $responseBody")
        try {
            val response: VideoColumnListResponse = json.decodeFromString(responseBody)
            if (response.code == 200 && response.data != null) {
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
