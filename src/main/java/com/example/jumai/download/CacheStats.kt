/*
 * Totals for the audio cache, with a readable size that uses the largest unit whose value reaches
 * one.
 */
package com.example.jumai.download

data class CacheStats(
    val totalSize: Long,           // 总大小（字节）
    val totalCount: Int            // 总数
) {
    val formattedSize: String
        get() {
            val kb = totalSize / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0

            // For example, 1536 bytes gives 1.5 KB, while 1023 bytes falls through to 1023 B.
            return when {
                gb >= 1.0 -> String.format("%.1f GB", gb)
                mb >= 1.0 -> String.format("%.1f MB", mb)
                kb >= 1.0 -> String.format("%.1f KB", kb)
                else -> "$totalSize B"
            }
        }
}
