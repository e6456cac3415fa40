package com.sellelix.aijian.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Copies local files into the shared album (DCIM). */
object SaveUtils {
    fun saveVideoToAlbum(context: Context, path: String?): Boolean =
        save(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "mp4")

    fun saveImgFileToAlbum(context: Context, path: String?): Boolean {
        val suffix = FileUtils.getFileSuffixName(path).lowercase()
        val (mime, ext) = when (suffix) {
            "png" -> "image/png" to "png"
            "webp" -> "image/webp" to "webp"
            else -> "image/jpeg" to "jpg"
        }
        return save(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mime, ext)
    }

    private fun save(context: Context, path: String?, collection: Uri, mime: String, ext: String): Boolean {
        val src = File(path ?: return false)
        if (!src.isFile) return false
        val name = "aijian_${System.currentTimeMillis()}.$ext"
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(collection, values) ?: return false
                val out = resolver.openOutputStream(uri) ?: return false
                out.use { o -> src.inputStream().use { it.copyTo(o) } }
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } else {
                @Suppress("DEPRECATION")
                val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name)
                src.copyTo(target, true)
                MediaUtil.saveVideoToAlbum(context, target)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
