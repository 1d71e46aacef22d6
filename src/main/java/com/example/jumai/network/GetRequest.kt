package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * GET 请求（通用方法，参数拼接在 URL）
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
        suspend inline fun <reified T> getRequest(
    params: Map<String, Any?>,
    autoIncludeToken: Boolean,  // 是否自动包含 Token
    url: String,
): Result<T> =
    withContext(Dispatchers.IO) {

        try {
            val finalParams = ApiService.getFinalParams(params, autoIncludeToken)

            val urlWithParams = ApiService.buildUrlWithParams(url, finalParams)

            // Only the base url is logged, so query values, including any token, stay out of the
            // log.
            Log.d("ApiService", "GET: $url?... (Token ${if (autoIncludeToken) "included" else "excluded"})")

            val connection = URL(urlWithParams).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
            }

            val responseCode = connection.responseCode
            Log.d("ApiService", "Response code: $responseCode")

            // Only a 200 reads inputStream. Otherwise errorStream may be null, and the body falls
            // back to "".
            val response = if (responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader()?.use { it.readText() }
            } ?: ""
            Log.d("ApiService", "Response body: $response")

            // A 200 status alone is not success. The envelope code must also be 200 and data must
            // be non-null.
            val result = when (responseCode) {
                200 -> {
                    try {
                        // 直接指定类型
                        val apiResponse: ApiResponse<T> = ApiService.json.decodeFromString(
                            ApiResponse.serializer(ApiService.json.serializersModule.serializer<T>()),
                            response
                        )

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

                // Only a 400 puts the server body into the message. Other codes use fixed text.
                400 -> Result.failure(Exception("请求参数错误：$response"))

                else ->
                    Result.failure(Exception("服务器错误，请稍后重试"))
            }

            connection.disconnect()
            result

        } catch (e: IOException) {
            // Timeouts and connection errors become a network failure that keeps the cause.
            Log.e("ApiService", "Network error: ${e.message}")
            Result.failure(Exception("网络连接失败，请检查网络设置", e))
        } catch (e: Exception) {            Log.e("ApiService", "Request error: ${e.message}")
            // Other exceptions, such as a malformed URL, are returned unchanged.
            Result.failure(e)
        }
    }
