package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 获取音效列表
 */
suspend fun ApiService.getAudioList(
    page: Int,
    limit: Int,
    categoryId: String?,
    token: String?
): Result<AudioEffectListData> = withContext(Dispatchers.IO) {
    try {
        val params = mutableMapOf<String, String>()
        params["action"] = "get_effect_list"
        params["page"] = page.toString()
        params["limit"] = limit.toString()
        if (!categoryId.isNullOrEmpty()) {
            params["category_id"] = categoryId
        }
        if (!token.isNullOrEmpty()) {
            params["token"] = token
        }

        // 获取最终参数
        val finalParams = getFinalParams(params, false)

        // 构建完整的URL
        val fullUrl = buildUrlWithParams("http://audio-api.example/ef.php", finalParams)
        Log.d("ApiService", "Getting audio list from: http://audio-api.example/ef.php with category=$categoryId, page=$page, limit=$limit")

        val url = URL(fullUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()

        Log.d("ApiService", "Audio list response: $response")

        try {
            val apiResponse = json.decodeFromString<ApiResponse<AudioEffectListData>>(response)
            if (apiResponse.code == 200 && apiResponse.data != null) {
                Log.d("ApiService", "Successfully loaded audio list with total=${apiResponse.data!!.total}, items=${apiResponse.data!!.list?.size ?: 0}")
                Result.success(apiResponse.data!!)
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
        Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Unexpected error loading audio list: ${e.message}", e)
        Result.failure(e)
    }
}
