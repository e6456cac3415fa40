package com.sellelix.aijian.util

import android.content.Context
import java.io.File

object FileUtils {
    /** Deletes a file, or a directory with everything in it. */
    fun delete(file: File?) {
        file?.deleteRecursively()
    }

    /** Last path segment of a URL without query or fragment, e.g. "a.mp4" for "http://h/v/a.mp4?x=1". */
    fun getFileNameByUrl(url: String?): String =
        (url ?: "").substringBefore('#').substringBefore('?').substringAfterLast('/')

    /** Name part of a path, e.g. "a.mp4" for "/c/a.mp4". */
    fun getFileName(path: String?): String = (path ?: "").substringAfterLast('/')

    /** Extension without the dot, e.g. "mp4"; "" when the name has none. */
    fun getFileSuffixName(path: String?): String {
        val name = getFileName(path)
        return if (name.contains('.')) name.substringAfterLast('.') else ""
    }

    /**
     * Writes an ffmpeg concat-demuxer list ("file '<path>'" per line, in order) to the cache and
     * returns its path, or "" when it cannot be written.
     */
    fun createInputFile(context: Context, vararg paths: String): String? = try {
        val file = File(context.cacheDir, "concat_${System.currentTimeMillis()}.txt")
        file.writeText(paths.joinToString("\n", postfix = "\n") { "file '${it.replace("'", "'\\''")}'" })
        file.absolutePath
    } catch (e: Exception) {
        ""
    }
}
