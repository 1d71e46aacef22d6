package com.example.jumai.network

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer

/**
 * POST 请求方法
 * @param T 响应数据类型
 * @param params 请求参数（业务参数）
 * @param autoIncludeToken 是否自动添加token
 * @param url 请求的完整URL
 * @return Result<T> 成功返回 data 字段，失败返回异常信息
 */
suspend inline fun <reified T> post(
    params: Map<String, String>,
    autoIncludeToken: Boolean,
    url: String
): Result<T> = withContext(Dispatchers.IO) {
    try {
        // 使用 getFinalParams 添加公共参数和签名
        val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
        
        // 构建 POST 数据
        val postData = ApiService.buildPostData(finalParams)
        Log.d("ApiService", "POST: $url with params (Token ${if (autoIncludeToken) "included" else "excluded"})")
        
        // 创建 HTTP POST 请求
        val urlConnection = URL(url)
        val connection = urlConnection.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Content-Length", postData.length.toString())
        
        // 写入请求体
        connection.outputStream.use { os ->
            os.write(postData.toByteArray(Charsets.UTF_8))
            os.flush()
        }
        
        // 读取响应
        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")
        
        val responseBody = if (responseCode == 200) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }
        
        Log.d("ApiService", "Response body: $responseBody")
        
        // 关闭连接
        connection.disconnect()
        
        // 根据响应码处理结果
        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                // 解析 JSON 响应
                try {
                    // 用 T 的序列化器构建 ApiResponse<T> 的解析器
                    val apiResponse = ApiService.json.decodeFromString(
                        ApiResponse.serializer(ApiService.json.serializersModule.serializer<T>()),
                        responseBody
                    )
                    
                    if (apiResponse.code == 200) {
                        val data = apiResponse.data
                        if (data != null) {
                            Result.success(data)
                        } else {
                            Result.failure(Exception("服务器返回空数据"))
                        }
                    } else {
                        val errorMsg = apiResponse.message 
                            ?: "API returned error code: ${apiResponse.code}"
                        Result.failure(Exception(errorMsg))
                    }
                } catch (e: Exception) {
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
        }
        
    } catch (e: java.io.IOException) {
        Log.e("ApiService", "Network error: ${e.message}")
        return@withContext Result.failure(Exception("网络连接失败，请检查网络设置", e))
    } catch (e: Exception) {
        Log.e("ApiService", "Request error: ${e.message}")
        return@withContext Result.failure(e)
    }
}
