package com.sellelix.aijian.ui.source

import android.Manifest
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.engine.CameraEngine
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.source.fragment.AlbumSortFragment
import com.sellelix.aijian.ui.task.bean.Fragment
import com.sellelix.aijian.ui.upload.FakeMedia
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.time.Duration

/** Real clips made with the host's ffmpeg, and what ffprobe reads back from them. */
object Clips {
    fun make(file: File, seconds: Double, codec: String = "libx264", audio: Boolean = true): File {
        file.parentFile!!.mkdirs()
        val cmd = mutableListOf("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x568:rate=25:duration=$seconds")
        if (audio) cmd += listOf("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "$seconds", "-c:a", "aac")
        cmd += listOf("-c:v", codec, "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.path)
        check(ProcessBuilder(cmd).inheritIO().start().waitFor() == 0)
        return file
    }

    private fun probe(path: String, vararg what: String) = ProcessBuilder(listOf("/usr/bin/ffprobe", "-v", "error") + what + path)
        .start().inputStream.bufferedReader().readText().trim()

    fun seconds(path: String) = probe(path, "-show_entries", "format=duration", "-of", "csv=p=0").toDouble()
    fun streams(path: String) = probe(path, "-show_entries", "stream=codec_type", "-of", "csv=p=0").lines()
}

/** A user's clip in DCIM (no spaces: the app splits ffmpeg commands on them), in the media store as scanned. */
fun albumClip(name: String, seconds: Double, added: Long, codec: String = "libx264", audio: Boolean = true): File {
    val f = Clips.make(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name), seconds, codec, audio)
    FakeMedia.rows.add(FakeMedia.Row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, f, added, (Clips.seconds(f.path) * 1000).toLong()))
    return f
}

/**
 * The camera device: CameraView runs as served, but there is no camera to record from here, so a take is a real
 * clip of the asked length (audio as set on the view), handed back through the view's own callbacks.
 */
@Implements(CameraView::class)
class StandInCamera : ShadowViewGroup() {
    @RealObject
    lateinit var view: CameraView
    private var taking = false

    @Implementation
    fun isTakingVideo() = taking

    @Implementation
    fun takeVideo(file: File, durationMillis: Int) {
        val callbacks = CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }
            .get(view) as CameraEngine.Callback
        taking = true
        callbacks.dispatchOnVideoRecordingStart()
        Clips.make(file, durationMillis / 1000.0, audio = view.audio == Audio.ON)
        val stub = VideoResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            .apply { this.file = file; maxDuration = durationMillis; rotation = 90 } // a phone held upright
        Handler(Looper.getMainLooper()).postDelayed({
            taking = false
            callbacks.dispatchOnVideoTaken(stub)
        }, durationMillis.toLong())
    }
}

/** Opens SourceActivity as TemplateActivity does, with a template of [taskId] fetched from taskDetail. */
fun openSource(taskId: String = "T2001", templateIndex: Int = 0): ActivityController<SourceActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    ShadowEnvironment.addExternalDir("emulated") // the shared storage volume Environment.isExternalStorageManager looks at
    Robolectric.setupContentProvider(FakeMedia::class.java, MediaStore.AUTHORITY)
    TestServer.login()
    val json = TestServer.post("api/video/taskDetail", mapOf("id" to taskId))
        .getAsJsonObject("data").getAsJsonArray("templateAssembles")[templateIndex]
    val intent = Intent(app, SourceActivity::class.java)
        .putExtra("bundle", Bundle().apply { putParcelable("data", Gson().fromJson(json, TemplateAssemble::class.java)) })
        .putExtra("taskId", taskId)
        .putExtra("templateId", json.asJsonObject["id"].asString)
    return Robolectric.buildActivity(SourceActivity::class.java, intent).setup()
}

/** Runs the main looper, letting [seconds] pass (a frame at least, so views lay out). */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(seconds * 1000, 50)))

fun <T : View> SourceActivity.view(id: Int): T = findViewById(id)!!
fun <T : View> View.v(id: Int): T = findViewById(id)!!

fun SourceActivity.slots() = view<RecyclerView>(R.id.recyclerView_fragment)
fun SourceActivity.slotPaths() = (slots().adapter as BaseQuickAdapter<*, *>).data.map { (it as Fragment).path }

/** Switches to the album tab and returns its grid of local videos. */
fun SourceActivity.albumGrid(): RecyclerView {
    view<View>(R.id.container_album).performClick()
    idle()
    val sort = supportFragmentManager.findFragmentByTag("album")!!.childFragmentManager.fragments.single { it is AlbumSortFragment }
    return sort.requireView().findViewById(R.id.recyclerView)!!
}

fun RecyclerView.item(position: Int): View = idle().let { findViewHolderForAdapterPosition(position)!!.itemView }
fun RecyclerView.tap(position: Int) = item(position).performClick().also { idle() }

/** Server up before the app reads its address; an empty album before each test; the screen closed after it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCamera::class])
abstract class SourceTestBase {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }

    lateinit var controller: ActivityController<SourceActivity>

    /** Opens TP101 (two 3 s slots) on the album tab once it lists [count] videos. */
    fun openAlbum(count: Int, first: (SourceActivity) -> Unit = {}): RecyclerView {
        controller = openSource()
        first(controller.get())
        return controller.get().albumGrid().also { g -> TestServer.waitFor { g.adapter!!.itemCount == count + 1 } } // and the footer
    }

    @Before
    fun clearAlbum() = FakeMedia.rows.clear()

    @After
    fun close() {
        if (this::controller.isInitialized) controller.pause().stop().destroy()
    }
}
