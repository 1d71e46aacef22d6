/*
 * Row of cached_dance_videos for one downloaded dance video, keyed by its title. It holds the
 * source URL and local path, size, download time, play statistics, category and a cover URL that
 * defaults to empty.
 */
package com.example.jumai.download

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_dance_videos")
data class CachedDanceVideoEntity(
    @PrimaryKey val videoTitle: String,      // 视频标题（主键）
    val videoUrl: String,                     // 视频 URL
    val fileName: String,                     // 文件名
    val localPath: String,                    // 本地缓存路径
    val fileSize: Long,                       // 文件大小（字节）
    val downloadDate: Long,                   // 下载时间戳
    val lastPlayedDate: Long? = null,         // 最后播放时间戳
    val playCount: Int = 0,                   // 播放次数
    val danceCategory: String,                // 舞蹈分类
    val coverUrl: String = ""                 // 封面图片 URL
)
