// Stand-in for the device's media store (MediaStore's provider), which Robolectric does not have: a query lists the
// files in shared storage's DCIM, Pictures and Movies folders (images for the Images collection, videos for the Video
// collection) with their path, date added (the file's time) and a video's duration in ms as ffprobe reads it; an
// insert creates the file that DISPLAY_NAME names in the folder that RELATIVE_PATH names, listed like the others.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File

class StandInMediaStore : ContentProvider() {
    companion object {
        private val folders = listOf(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES)

        /** Serves MediaStore's authority, as the device does. */
        fun install(): StandInMediaStore = Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /** The inserted files, by their id less one. */
    private val inserted = mutableListOf<File>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaColumns.DATA, MediaColumns.DATE_ADDED, MediaColumns.DURATION)).apply {
            val video = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())
            val kind = if (video) "video/" else "image/"
            folders.flatMap { Environment.getExternalStoragePublicDirectory(it).walk().filter { f -> f.isFile } }
                .filter { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension.lowercase())?.startsWith(kind) == true }
                .forEach { addRow(arrayOf(it.path, it.lastModified() / 1000, if (video) (Clips.seconds(it.path) * 1000).toLong() else null)) }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = Environment.getExternalStoragePublicDirectory(values!!.getAsString(MediaColumns.RELATIVE_PATH))
        inserted += File(dir, values.getAsString(MediaColumns.DISPLAY_NAME)).apply { createNewFile() }
        return ContentUris.withAppendedId(uri, inserted.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(inserted[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
