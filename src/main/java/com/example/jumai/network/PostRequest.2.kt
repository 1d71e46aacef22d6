package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * POST 请求（参数以表单形式放在 body）
 */
suspend fun postRequest(
    params: Map<String, Any?>,
    autoIncludeToken: Boolean,
    url: String,
): Result<FeedbackResponseData> =
    withContext(Dispatchers.IO) {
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
                setRequestProperty("Content-Length", postData.length.toString())
            }

            // Writing the body sends the request. The use block closes the stream before
            // responseCode is read.
            connection.outputStream.use {
                it.write(postData.toByteArray())
                it.flush()
            }

            val responseCode = connection.responseCode
            Log.d("ApiService", "Response code: $responseCode")

            // Only a 200 reads inputStream. Other codes read errorStream, which can be null, so
            // the body falls back to "" and is never null.
            val response = if (responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }
            } ?: ""

            Log.d("ApiService", "Response body: $response")

            // The HTTP status and the envelope code are checked separately. A 200 response still
            // fails when its own code is not 200 or when data is null.
            val result = when (responseCode) {
                200 -> {
                    // Any decode failure becomes a "数据解析失败" failure that keeps the cause, so it
                    // never reaches the outer catch.
                    try {
                        val apiResponse = ApiService.json.decodeFromString<ApiResponse<FeedbackResponseData>>(response)

                        if (apiResponse.code == 200) {
                            apiResponse.data?.let {
                                Result.success(it)
                            } ?: Result.failure(Exception("服务器返回空数据"))
                        } else {
                            Result.failure(Exception(apiResponse.message ?: "API returned error code: ${apiResponse.code}"))
                        }
                    } catch (e: Exception) {
                        Log.e("ApiService", "Parse error: ${e.message}")
                        Result.failure(Exception("数据解析失败", e))
                    }
                }

                401 ->
                    Result.failure(Exception("登录已过期，请重新登录"))

                // Only a 400 puts the server body into the message. A 401 and all other codes use
                // fixed text.
                400 -> Result.failure(Exception("请求参数错误：$response"))

                else ->
                    Result.failure(Exception("服务器错误，请稍后重试"))
            }

            connection.disconnect()
            result
        } catch (e: IOException) {
            // IOException covers timeouts (15 s connect, 30 s read) and refused connections. These
            // are reported as a network failure and the cause is kept.
            Log.e("ApiService", "Network error: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {
            // Any other exception, such as a malformed URL, passes through unchanged.
            Log.e("ApiService", "Request error: ${e.message}")
            Result.failure(e)
        }
    }
