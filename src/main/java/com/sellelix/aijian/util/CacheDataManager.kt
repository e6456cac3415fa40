package com.sellelix.aijian.util

import android.content.Context
import java.io.File
import java.util.Locale

/** The app's cache: the internal and the external cache directories. */
object CacheDataManager {
    /** Total size of both caches as text, e.g. "0B", "512KB", "1.25MB". */
    fun getTotalCacheSize(context: Context): String =
        formatSize(cacheDirs(context).sumOf { sizeOf(it) })

    /** Deletes everything inside both caches, keeping the directories. */
    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    private fun cacheDirs(context: Context): List<File> =
        listOfNotNull(context.cacheDir, context.externalCacheDir)

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()

    private fun formatSize(size: Long): String {
        if (size < 1024) return "${size}B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = size / 1024.0
        var i = 0
        while (value >= 1024 && i < units.size - 1) {
            value /= 1024
            i++
        }
        return String.format(Locale.ROOT, "%.2f", value).trimEnd('0').trimEnd('.') + units[i]
    }
}
