package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 获取音效分类
 */
suspend fun ApiService.getAudioCategories(token: String?): Result<List<AudioEffectCategoryData>> = withContext(Dispatchers.IO) {
    try {
        val params = mutableMapOf<String, String>()
        params["action"] = "get_effect_categories"
        if (!token.isNullOrEmpty()) {
            params["token"] = token
        }

        // 获取最终参数
        val finalParams = getFinalParams(params, false)

        // 构建完整的URL
        val fullUrl = buildUrlWithParams("http://audio-api.example/ef.php", finalParams)
        Log.d("ApiService", "Getting audio categories from: http://audio-api.example/ef.php")

        val url = URL(fullUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 30000
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()

        Log.d("ApiService", "Audio categories response: $response")

        try {
            val apiResponse = json.decodeFromString<ApiResponse<List<AudioEffectCategoryData>>>(response)
            if (apiResponse.code == 200 && apiResponse.data != null) {
                Log.d("ApiService", "Successfully loaded ${apiResponse.data!!.size} categories from ef.php")
                Result.success(apiResponse.data!!)
            } else {
                val errorMsg = apiResponse.message ?: "Failed to load categories"
                Log.e("ApiService", "API error: $errorMsg")
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Log.e("ApiService", "Failed to parse categories response: ${e.message}", e)
            Result.failure(Exception("数据解析失败: ${e.message}", e))
        }

    } catch (e: IOException) {
        Log.e("ApiService", "Network error loading categories: ${e.message}", e)
        Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Unexpected error loading categories: ${e.message}", e)
        Result.failure(e)
    }
}
