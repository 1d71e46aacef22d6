/*
 * Totals for the dance video cache; formattedSize divides by 1024 per unit and prints the largest
 * unit whose value reaches one.
 */
package com.example.jumai.download

data class DanceCacheStats(
    val totalSize: Long,           // 总大小（字节）
    val totalCount: Int            // 总数
) {
    val formattedSize: String
        get() {
            val kb = totalSize / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0

            // For example, 5242880 bytes is exactly 5.0 MB.
            return when {
                gb >= 1.0 -> String.format("%.1f GB", gb)
                mb >= 1.0 -> String.format("%.1f MB", mb)
                kb >= 1.0 -> String.format("%.1f KB", kb)
                else -> "$totalSize B"
            }
        }
}
