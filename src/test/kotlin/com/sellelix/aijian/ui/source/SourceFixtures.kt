package com.sellelix.aijian.ui.source

import android.Manifest
import android.content.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.source.fragment.AlbumSortFragment
import com.sellelix.aijian.ui.task.bean.Fragment
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import host.Clips
import host.StandInCamera
import host.StandInMediaStore
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** A user's clip put in DCIM at time [added]. */
fun albumClip(name: String, seconds: Double, added: Long, codec: String = "libx264", audio: Boolean = true): File =
    Clips.make(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name), seconds, codec, audio)
        .apply { setLastModified(added * 1000) }

/** The files that the media store lists in [collection]. */
fun album(collection: Uri): List<File> = RuntimeEnvironment.getApplication().contentResolver.query(collection, null, null, null, null)!!
    .use { c -> generateSequence { if (c.moveToNext()) File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA))) else null }.toList() }

/** Opens SourceActivity as TemplateActivity does, with a template of [taskId] fetched from taskDetail. */
fun openSource(taskId: String = "T2001", templateIndex: Int = 0): ActivityController<SourceActivity> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    ShadowEnvironment.addExternalDir("emulated") // the shared storage volume Environment.isExternalStorageManager looks at
    StandInMediaStore.install()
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

/** Server up before the app reads its address; the screen closed after each test. */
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

    @After
    fun close() {
        if (this::controller.isInitialized) controller.pause().stop().destroy()
    }
}
