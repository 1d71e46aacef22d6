package com.example.jumai.network

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uses the same Result contract as getUserData, but the parameters travel in a form-encoded body
 * instead of the query string.
 */
suspend fun postLoginData(params: Map<String, String>, autoIncludeToken: Boolean = true, url: String): Result<LoginResponseData> {
    return try {
        val finalParams = ApiService.getFinalParams(params, autoIncludeToken)
        val postData = ApiService.buildPostData(finalParams)

        Log.d("ApiService", "POST: $url with params (Token ${if (autoIncludeToken) "included" else "excluded"})")

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // doOutput must be set before outputStream is requested, or the connection will not accept
        // a request body.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("Content-Length", postData.length.toString())

        // Write post data
        connection.outputStream.use { os ->
            val input = postData.toByteArray(Charsets.UTF_8)
            // The body must be fully written before responseCode is read, because reading the code
            // commits the request.
            os.write(input, 0, input.size)
            os.flush()
        }

        // This blocks until response headers arrive, bounded by the 15 s connect and 30 s read
        // timeouts set above.
        val responseCode = connection.responseCode
        Log.d("ApiService", "Response code: $responseCode")

        val responseBody = if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // errorStream can be null when the server sent no error body, so an empty string is
            // used instead.
            connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        }

        Log.d("ApiService", "Response body: $responseBody")

        when (responseCode) {
            HttpURLConnection.HTTP_OK -> {
                try {
                    val apiResponse = ApiService.json.decodeFromString<ApiResponse<LoginResponseData>>(responseBody)

                    // An HTTP 200 may still report failure in the envelope. Success needs code 200
                    // and non-null data.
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
                    // Caught here so a malformed body is reported as a parse failure, not as a
                    // network error.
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
