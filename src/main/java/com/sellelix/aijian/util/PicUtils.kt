package com.sellelix.aijian.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import kotlin.concurrent.thread

object PicUtils {
    /** Longest side of a compressed picture, in pixels. */
    private const val MAX_SIDE = 1280

    interface CompressListener {
        fun onSuccess(file: File?)
        fun onError()
    }

    /**
     * A file path for a picked picture: the file itself for file: URIs, the media DATA column when
     * it names a readable file, else a copy of the content in the cache. "" when none can be had.
     */
    fun getPath(context: Context, uri: Uri?): String {
        uri ?: return ""
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path ?: ""
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                val index = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && c.moveToFirst()) {
                    val data = c.getString(index)
                    if (!data.isNullOrEmpty() && File(data).canRead()) return data
                }
            }
        } catch (e: Exception) {
            // No DATA column: fall back to copying.
        }
        return try {
            val file = File(context.cacheDir, "pick_${System.currentTimeMillis()}.jpg")
            val input = context.contentResolver.openInputStream(uri) ?: return ""
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            ""
        }
    }

    /** Adds a picture file to the album. */
    fun addPicToAlum(context: Context, path: String?) {
        SaveUtils.saveImgFileToAlbum(context, path)
    }

    /**
     * On a background thread, scales the picture at path so its longest side is at most MAX_SIDE,
     * turns it upright by its EXIF orientation and writes it as JPEG to fileName in the cache.
     * The listener is called on the main thread.
     */
    fun compressImageToSD(context: Context, path: String?, fileName: String, listener: CompressListener) {
        val main = Handler(Looper.getMainLooper())
        val dir = context.externalCacheDir ?: context.cacheDir
        thread {
            val file = try {
                compress(path ?: "", File(dir, fileName))
            } catch (e: Exception) {
                null
            }
            main.post { if (file != null) listener.onSuccess(file) else listener.onError() }
        }
    }

    private fun compress(path: String, target: File): File? {
        if (!File(path).isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        var bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (scale < 1f || degrees != 0f) {
            val matrix = Matrix().apply {
                if (scale < 1f) postScale(scale, scale)
                postRotate(degrees)
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        target.parentFile?.mkdirs()
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return target
    }
}
