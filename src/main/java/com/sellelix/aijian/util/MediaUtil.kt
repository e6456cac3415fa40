/*
 * Saves bitmaps into the shared DCIM album through MediaStore and asks the media scanner to index
 * video files. For an image, a MediaStore row is inserted first, then the bitmap is compressed
 * into an output stream opened on the returned URI.
 */
package com.sellelix.aijian.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaUtil {
    fun saveBitmapToAlbum(
        context: Context,
        bitmap: Bitmap,
        displayName: String,
        mimeType: String,
        compressFormat: Bitmap.CompressFormat,
        isToast: Boolean = true
    ) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            // From Android 10 (Q) a relative path places the image under DCIM; earlier versions
            // get an absolute file path in the DATA column instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            } else {
                put(
                    MediaStore.Images.Media.DATA,
                    "${Environment.getExternalStorageDirectory().path}/${Environment.DIRECTORY_DCIM}/$displayName"
                )
            }
        }
        // insert returns null when no row is created; then nothing is written and no toast shows.
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
            val outputStream = context.contentResolver.openOutputStream(uri)
            if (outputStream != null) {
                // Quality 100 asks lossy formats for their highest quality.
                bitmap.compress(compressFormat, 100, outputStream)
                outputStream.close()
                if (isToast) ToastUtil.show("保存图片到相册成功")
            }
        }
    }

    /**
     * Indexes the existing file at its absolute path; the completion callback does nothing.
     */
    fun saveVideoToAlbum(context: Context, saveFile: File) {
        //添加到视频库
        MediaScannerConnection.scanFile(
            context,
            arrayOf(saveFile.absolutePath),
            null
        ) { _, _ ->

        }
    }
}
