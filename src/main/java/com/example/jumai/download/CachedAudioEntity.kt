/*
 * Row of cached_audios describing one downloaded audio file: where it came from and where it is
 * stored, its size, download time, play statistics and display fields. The audioId is unique, so
 * inserting the same id again replaces the row.
 */
package com.example.jumai.download

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_audios")
data class CachedAudioEntity(
    @PrimaryKey val audioId: Int,          // Audio ID（主键）
    val audioUrl: String,                   // 音频 URL
    val fileName: String,                   // 文件名
    val localPath: String,                  // 本地缓存路径
    val fileSize: Long,                     // 文件大小（字节）
    val downloadDate: Long,                 // 下载时间戳
    val lastPlayedDate: Long? = null,       // 最后播放时间戳
    val playCount: Int = 0,                 // 播放次数
    val category: String,                   // 分类
    val name: String,                       // 名称
    val icon: String                        // 图标
)
