package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Never throws for request failures. Every outcome is returned as a Result, and an IOException
 * becomes a network-failure message that keeps the cause.
 */
suspend fun getUserData(params: Map<String, String>, autoIncludeToken: Boolean = true, url: String): Result<UserData> {
    return try {
        val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
        val finalURL = ApiService.buildUrlWithParams(url, finalParams)

        // Only the base url is logged, so query values such as the token stay out of this line.
        Log.d("ApiService", "GET: $url?... (Token ${if (autoIncludeToken) "included" else "excluded"})")

        val connection = URL(finalURL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000

        // Reading responseCode sends the request and blocks until headers arrive or the 15 s
        // connect or 30 s read timeout expires.
        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")

        val responseBody = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // errorStream can be null when no error body was sent, so an empty string is used
            // instead.
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }

        Log.d("ApiService", "Response body: $responseBody")

        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    val apiResponse = ApiService.json.decodeFromString<ApiResponse<UserData>>(responseBody)

                    // An HTTP 200 can still carry an application-level failure. Only code 200 with
                    // non-null data counts as success.
                    if (apiResponse.code == 200) {
                        val data = apiResponse.data
                        if (data != null) {
                            Result.success(data)
                        } else {
                            Result.failure(Exception("服务器返回空数据"))
                        }
                    } else {
                        Result.failure(Exception(apiResponse.message ?: "API returned error code: ${apiResponse.code}"))
                    }
                } catch (e: Exception) {
                    // Parse failures are caught here so the outer IOException handler does not
                    // report them as network errors.
                    Log.e("ApiService", "Parse error: ${e.message}")
                    Result.failure(Exception("数据解析失败", e))
                }
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Result.failure(Exception("请求参数错误：$responseBody"))
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                Result.failure(Exception("登录已过期，请重新登录"))
            }
            else -> {
                Result.failure(Exception("服务器错误，请稍后重试"))
            }
        }.also {
            connection.disconnect()
        }
    } catch (e: IOException) {
        Log.e("ApiService", "Network error: ${e.message}")
        Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Request error: ${e.message}")
        Result.failure(e)
    }
}
