package com.sellelix.aijian.ui.upload

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/** The device's MediaStore for the tests: pictures put in as the scanner would, and the files the app adds. */
class FakeMedia : ContentProvider() {
    class Row(val uri: Uri, val file: File, val added: Long = file.lastModified() / 1000, val duration: Long = 0)

    companion object {
        val rows = mutableListOf<Row>()

        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(FakeMedia::class.java, MediaStore.AUTHORITY)
        }

        fun addImage(file: File) = rows.add(Row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file))

        /** The files the app added to [collection]. */
        fun saved(collection: Uri) = rows.filter { it.uri.toString().startsWith("$collection/") }

        /** Runs the host's ffmpeg with [args], writing [out]. */
        fun ffmpeg(out: File, vararg args: String): File {
            val p = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-y", "-v", "error") + args + out.path).inheritIO().start()
            check(p.waitFor() == 0 && out.isFile) { "ffmpeg failed for $out" }
            return out
        }

        /** A small real h264 mp4 of [seconds]. */
        fun mp4(dir: File, name: String, seconds: Int = 1) = ffmpeg(File(dir, name), "-f", "lavfi", "-i",
            "testsrc=size=320x240:rate=15", "-t", "$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaColumns.DATA, MediaColumns.DATE_ADDED, MediaColumns.DURATION)).apply {
            rows.filter { it.uri.toString().startsWith(uri.toString()) }.forEach { addRow(arrayOf(it.file.path, it.added, it.duration)) }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows += Row(it, Files.createTempFile("media", "").toFile()) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(rows.first { it.uri == uri }.file, ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
