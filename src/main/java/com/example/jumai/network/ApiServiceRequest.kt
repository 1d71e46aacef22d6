package com.example.jumai.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a form-encoded POST and maps the outcome to a Result; every failure, including network
 * errors, comes back as Result.failure, so callers never need try/catch.
 */
internal suspend fun ApiService.postRequest(
    params: Map<String, String>,
    autoIncludeToken: Boolean,
    url: String
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
        val postData = ApiService.buildPostData(finalParams)
        Log.d("ApiService", "POST: $url with params (Token ${if (autoIncludeToken) "included" else "excluded"})")
        
        val connection = URL(url).openConnection() as HttpURLConnection
        
        connection.apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Uses the string length, which equals the byte count only if postData is pure ASCII;
            // multi-byte UTF-8 characters would make the declared length too short.
            setRequestProperty("Content-Length", postData.length.toString())
        }
        
        // 写入POST数据
        connection.outputStream.use { os ->
            os.write(postData.toByteArray(Charsets.UTF_8))
            os.flush()
        }
        
        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")
        
        val responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        } else {
            // errorStream may be null when the server sends no body, so the text falls back to an
            // empty string.
            connection.errorStream?.let { errorStream ->
                BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
            } ?: ""
        }
        
        Log.d("ApiService", "Response body: $responseText")
        
        val result: Result<Unit> = when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    // Even on HTTP 200, success also needs the body's code field to be 200 and a
                    // non-null data field.
                    val responseData: ApiResponse<Unit> = ApiService.json.decodeFromString(ApiResponse.serializer(Unit.serializer()), responseText)
                    // 检查响应的 code 字段
                    if (responseData.code == 200) {
                        // A null data counts as failure here, so an endpoint that answers 200 with
                        // no data is reported as an error.
                        responseData.data?.let {
                            Result.success(it)
                        } ?: Result.failure(Exception("服务器返回空数据"))
                    } else {
                        Result.failure(Exception(responseData.message ?: "API returned error code: ${responseData.code}"))
                    }
                } catch (e: Exception) {
                    Log.e("ApiService", "Parse error: ${e.message}")
                    Result.failure(Exception("数据解析失败", e))
                }
            }
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                Result.failure(Exception("请求参数错误：$responseText"))
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                Result.failure(Exception("登录已过期，请重新登录"))
            }
            else -> {
                Result.failure(Exception("服务器错误，请稍后重试"))
            }
        }
        
        // Only reached on the normal path; if an exception is thrown above, the connection is not
        // disconnected.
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
