/*
 * Gathers the network layer's server addresses, timeouts, request parameter names, response codes,
 * error texts and paging defaults in one object. The optional system property jumai.api.base is
 * read only once, when the object is first initialised, so it must be set before ApiConfig is
 * first touched. If present, it replaces the default host for every endpoint and for the version
 * file. Each nested API object builds its endpoint from BASE_URL_ACTUAL through a getter, so the
 * address is recomputed on every access, while action names stay fixed string constants.
 */
package com.example.jumai.network

/**
 * API配置
 */
object ApiConfig {
    // 基础URL
    const val BASE_URL = "https://api.service.example/toohao/API"
    
    // 系统配置URL
    const val SYSTEM_CONFIG_URL = "https://api.service.example/systemcon.php"
    
    // 数据源URL
    const val DATA_SOURCE_URL = "http://data.service.example/list.json"
    
    // 服务器地址的设置：系统属性 jumai.api.base 可把全部接口和版本文件指向另一台服务器（例如本机的服务端替身）
    private val serverSetting: String? = System.getProperty("jumai.api.base")

    // 实际API访问地址：未设置时即此地址
    val BASE_URL_ACTUAL: String = serverSetting ?: "https://api.service.example"

    // 版本文件地址：设置时在同一服务器上，否则为更新服务器
    val UPDATE_URL: String = serverSetting?.let { "$it/v.json" } ?: "https://updates.example/v.json"
    
    // 超时设置（秒）
    const val CONNECT_TIMEOUT = 15L
    /**
     * Timeouts are counted in seconds, so reads and writes each get twice the 15-second connect
     * limit.
     */
    const val READ_TIMEOUT = 30L
    const val WRITE_TIMEOUT = 30L
    
    // 接口端点
    object UserApi {
        /**
         * The endpoint is built from BASE_URL_ACTUAL, not BASE_URL; with jumai.api.base set to S
         * it becomes S/user.php, otherwise the default host followed by /user.php.
         */
        val ENDPOINT get() = "$BASE_URL_ACTUAL/user.php"
        
        // Actions
        const val ACTION_LOGIN = "login"
        const val ACTION_REGISTER = "register"
        const val ACTION_GET_PROFILE = "get_profile"
        const val ACTION_REFRESH_TOKEN = "refresh_token"
        const val ACTION_UPDATE_PROFILE = "update_profile"
        const val ACTION_CHANGE_PASSWORD = "change_password"
        const val ACTION_LOGOUT = "logout"
    }
    
    object UploadApi {
        /**
         * Like the other endpoints, this follows the property override, so a substitute server
         * must also serve upload_handler.php.
         */
        val ENDPOINT get() = "$BASE_URL_ACTUAL/upload_handler.php"
        
        // Actions
        const val ACTION_UPLOAD_AVATAR = "upload_avatar"
    }
    
    /**
     * PARAM_VIDEO_ID here holds the same key text as Params.VIDEO_ID, so either constant yields
     * "video_id".
     */
    object VideoApi {
        val ENDPOINT get() = "$BASE_URL_ACTUAL/video.php"
        
        // Actions
        const val ACTION_GET_LIST = "get_video_list"
        const val ACTION_GET_DETAIL = "get_video_detail"
        const val ACTION_GET_COLUMNS = "get_columns"
        
        // Parameters
        const val PARAM_VIDEO_ID = "video_id"
    }
    
    object AudioApi {
        // 音效API地址
        val ENDPOINT get() = "$BASE_URL_ACTUAL/ef.php"
        
        // Actions
        const val ACTION_GET_LIST = "get_effect_list"
        const val ACTION_GET_CATEGORIES = "get_effect_categories"
    }
    
    object MusicApi {
        // 音乐API地址
        val ENDPOINT get() = "$BASE_URL_ACTUAL/mu.php"
        
        // Actions
        const val ACTION_GET_LIST = "get_music_list"
        const val ACTION_GET_CATEGORIES = "get_categories"
    }
    
    object FeedbackApi {
        val ENDPOINT get() = "$BASE_URL_ACTUAL/feedback.php"
        
        // Actions
        const val ACTION_SUBMIT = "submit_feedback"
        const val ACTION_GET_LIST = "get_feedback_list"
    }
    
    object TransactionApi {
        val ENDPOINT get() = "$BASE_URL_ACTUAL/transaction.php"
        
        // Actions
        const val ACTION_GET_TRANSACTIONS = "get_transactions"
        const val ACTION_EXCHANGE_POINTS = "exchange_points"
        const val ACTION_CREATE_RECHARGE = "create_recharge_order"
    }
    
    // 请求参数
    object Params {
        /**
         * These are parameter key names only; the action key carries one of the ACTION_ constants
         * from the endpoint objects above.
         */
        const val ACTION = "action"
        const val TOKEN = "token"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val PHONE = "phone"
        const val PROMO_CODE = "promo_code"
        const val PAGE = "page"
        const val LIMIT = "limit"
        const val CATEGORY_ID = "category_id"
        const val VIDEO_ID = "video_id"
        const val COLUMN_ID = "column_id"
        const val IS_FREE = "is_free"
        const val FEEDBACK_TYPE = "feedback_type"
        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val CONTACT_INFO = "contact_info"
        const val IMAGE_URLS = "image_urls"
    }
    
    // 响应码
    object ResponseCode {
        /**
         * The values match the standard HTTP status numbers, with 200 marking success.
         */
        const val SUCCESS = 200
        const val BAD_REQUEST = 400
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val NOT_FOUND = 404
        const val SERVER_ERROR = 500
    }
    
    // 错误消息
    object ErrorMessage {
        const val NETWORK_ERROR = "网络连接失败，请检查网络设置"
        const val TIMEOUT_ERROR = "请求超时，请稍后重试"
        const val PARSE_ERROR = "数据解析失败"
        const val UNAUTHORIZED = "登录已过期，请重新登录"
        const val SERVER_ERROR = "服务器错误，请稍后重试"
        const val EMPTY_RESPONSE = "服务器返回空数据"
    }
    
    // 分页默认值
    object Pagination {
        /**
         * Paging starts at page 1, and the default page size of 20 sits below the cap of 100.
         */
        const val DEFAULT_PAGE = 1
        const val DEFAULT_LIMIT = 20
        const val MAX_LIMIT = 100
    }
}
