package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO. Every failure comes back as Result.failure; IOException and other
 * exceptions are caught and never thrown to the caller.
 */
suspend fun postRequest(
    params: Map<String, Any?>,
    autoIncludeToken: Boolean,
    urlString: String
): Result<RefreshTokenResponseData> = withContext(Dispatchers.IO) {
    try {
        // 1. 自动填充 token（如果启用）
        val finalParams = ApiService.getFinalParams(params, autoIncludeToken)

        // 2. 构建 POST 数据
        val postData = ApiService.buildPostData(finalParams)

        Log.d("ApiService", "POST: $urlString with params (Token ${if (autoIncludeToken) "included" else "excluded"})")

        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Content-Length is the String length in chars, while the body is written as UTF-8
            // bytes, so the two match only for ASCII data.
            setRequestProperty("Content-Length", postData.length.toString())
        }

        // 写入请求体
        connection.outputStream.use { outputStream ->
            outputStream.write(postData.toByteArray())
            outputStream.flush()
        }

        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")

        // 读取响应
        val responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
            // Only a 200 response is read from inputStream; other codes use errorStream, which can
            // be null, and then the body is "".
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }

        Log.d("ApiService", "Response body: $responseText")

        val result = when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    val response = ApiService.json.decodeFromString<ApiResponse<RefreshTokenResponseData>>(responseText)
                    // HTTP 200 alone is not success. The JSON code must also be 200 and data
                    // non-null; a code of 200 with null data is its own failure.
                    if (response.code == 200 && response.data != null) {
                        Result.success(response.data)
                    } else if (response.code == 200) {
                        Result.failure(Exception("服务器返回空数据"))
                    } else {
                        Result.failure(Exception(response.message ?: "API returned error code: ${response.code}"))
                    }
                } catch (e: Exception) {
                    Log.e("ApiService", "Parse error: ${e.message}")
                    Result.failure(Exception("数据解析失败", e))
                }
            }
            // Only a 400 carries the server body in its message; 401 and other codes use fixed
            // text.
            HttpURLConnection.HTTP_BAD_REQUEST -> Result.failure(Exception("请求参数错误：$responseText"))
            HttpURLConnection.HTTP_UNAUTHORIZED -> Result.failure(Exception("登录已过期，请重新登录"))
            else -> Result.failure(Exception("服务器错误，请稍后重试"))
        }

        // Reached only when no exception is thrown.
        connection.disconnect()

        result
    } catch (e: IOException) {
        Log.e("ApiService", "Network error: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Request error: ${e.message}")
        Result.failure(e)
    }
}
