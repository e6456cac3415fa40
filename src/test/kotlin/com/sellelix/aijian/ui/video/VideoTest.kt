/*
 * Robolectric tests for the video screens, run against TestServer: the paged video list, watching
 * and saving a finished video, and releasing it to Douyin. The helper submit creates a video task
 * through the server API. For a completed task it first uploads a real one-second clip through
 * AliyunUploadFile, and then sends the callback. The helper bean reads the task back from the
 * server as the same VideoListBean the screens pass in their intents, and release opens
 * ReleaseActivity with it. Each test logs in with its own phone number before it submits or binds
 * anything.
 */
package com.sellelix.aijian.ui.video

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.sellelix.aijian.DouYinEntryActivity
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.mine.activity.PlatformManageActivity
import com.sellelix.aijian.ui.source.album
import com.sellelix.aijian.ui.video.activity.ReleaseActivity
import com.sellelix.aijian.ui.video.activity.VideoViewActivity
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.ui.video.fragment.VideoFragment
import com.sellelix.aijian.ui.video.viewmodel.ReleaseViewModel
import com.sellelix.aijian.util.AliyunUploadFile
import com.sellelix.aijian.widget.VideoView
import com.bytedance.sdk.open.aweme.share.Share
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import host.Clips
import host.StandInMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() { TestServer.server }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms (1000 by default), which runs every posted or delayed
     * task that falls due in that window.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Idling first lets pending main-thread work finish before the click.
     */
    private fun tap(v: View) { idle(); v.performClick() }
    /**
     * The !! makes a missing view fail at once with a NullPointerException.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)!!

    /** Submits a video for [title] as UploadActivity does: completed when its mp4 is in storage, else failed. */
    private fun submit(title: String, complete: Boolean): String {
        // The server returns the new task id in "data". The description is built as "<title> 的描述",
        // which the release test later reads back from et_des.
        val id = TestServer.post("api/video/uploadVideoGeneral", mapOf("taskId" to "T2002", "templateId" to "TP102", "title" to title,
            "des" to "$title 的描述", "cover" to TestServer.server.url() + "media/cover_TP102.png"))["data"].asString
        var url = ""
        if (complete) {
            // A fresh STS token is fetched for each upload. Its fields feed the AliyunUploadFile
            // constructor in the order shown.
            val sts = TestServer.post("api/oss/queryStsToken", emptyMap<String, Any>()).getAsJsonObject("data")
            fun s(k: String) = sts[k].asString
            // The clip is one second long, written into a new temp directory and uploaded under
            // the key "<id>.mp4".
            AliyunUploadFile(app, s("accessKeyId"), s("accessKeySecret"), s("securityToken"), s("bucket"), s("endpoint"), s("ossUrl"))
                .uploadFile(Clips.make(File(Files.createTempDirectory("v").toFile(), "$id.mp4"), 1.0).path, "$id.mp4", object : AliyunUploadFile.UploadListener {
                    override fun uploadSuccess(u: String?) { url = u!! }
                    // An upload error fails the test by throwing from the listener.
                    override fun upLoadError(error: String?) = throw AssertionError(error)
                })
            // The upload result arrives through the listener, so this polls until uploadSuccess
            // has set url.
            waitFor { url.isNotEmpty() }
        }
        TestServer.post("api/video/uploadVideoCallBack", mapOf("id" to id, "originVideos" to emptyList<String>(), "generateVideo" to url))
        return id
    }

    /**
     * One page of 100 covers every task a test creates. first throws if the id is missing, and
     * Gson maps the JSON to the bean type the app parcels.
     */
    private fun bean(id: String): VideoListBean = TestServer.post("api/video/videoPageList", mapOf("currentPage" to 1, "pageSize" to 100))
        .getAsJsonArray("data").first { it.asJsonObject["id"].asString == id }.let { Gson().fromJson(it, VideoListBean::class.java) }

    /**
     * setup() drives the activity through create, start and resume.
     */
    private fun release(bean: VideoListBean) =
        Robolectric.buildActivity(ReleaseActivity::class.java, Intent(app, ReleaseActivity::class.java).putExtra("videoListBean", bean)).setup().get()

    /**
     * Binds platform 1. Without a binding, ReleaseActivity finishes and opens
     * PlatformManageActivity, as the last test shows.
     */
    private fun bind() = TestServer.post("api/user/authBind", mapOf("platform" to 1, "code" to "auth-code"))

    @Test
    fun pagedListWithStatusesOpensCompletedVideos() {
        TestServer.login("13700000014")
        // This gives 21 tasks: 20 failed, then 1 completed. The completed one is submitted last
        // and is expected at position 0. Position 21 can only arrive through a second page.
        repeat(20) { submit("失败$it", complete = false) }
        val done = submit("成片", complete = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.v<RadioButton>(R.id.rb_video).performClick()
        val fragment = main.supportFragmentManager.findFragmentByTag("video") as VideoFragment
        val list = fragment.requireView().findViewById<RecyclerView>(com.mq.kiddo.common.R.id.recyclerView_fragment)
        // Waiting for at least 20 and then asserting exactly 20 checks that the first page stops
        // at 20.
        waitFor { fragment.mDatas.size >= 20 }
        assertEquals(20, fragment.mDatas.size)
        idle(100)
        list.scrollToPosition(20)
        // Idling inside the condition lets the load-more response reach the fragment, raising
        // mDatas from 20 to 21.
        waitFor { idle(100); fragment.mDatas.size == 21 }
        // Scrolling back and idling lays out positions 0 and 1. findViewHolderForAdapterPosition
        // gives null for rows that are not laid out, hence the !!.
        list.scrollToPosition(0)
        idle(100)
        fun item(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals("成片", item(0).findViewById<TextView>(R.id.tv_title).text)
        assertEquals("任务状态：已完成", item(0).findViewById<TextView>(R.id.tv_status).text)
        assertEquals("任务状态：已失败", item(1).findViewById<TextView>(R.id.tv_status).text)
        assertEquals("任务来源：门店探店打卡", item(1).findViewById<TextView>(R.id.tv_des).text)

        item(1).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        item(0).performClick()
        val open = shadowOf(main).nextStartedActivity
        // Comparing pairs checks the target activity and the parcelled bean in one assertion.
        assertEquals(VideoViewActivity::class.java.name to bean(done), open.component!!.className to open.getParcelableExtra<VideoListBean>("videoListBean"))
    }

    @Test
    fun watchSaveOnceIntoTheAlbumAndShare() {
        TestServer.login("13700000015")
        StandInMediaStore.install()
        val bean = bean(submit("成片", complete = true))
        val watch = Robolectric.buildActivity(VideoViewActivity::class.java,
            Intent(app, VideoViewActivity::class.java).putExtra("videoListBean", bean)).setup().get()
        val player = watch.v<VideoView>(R.id.detail_player).currentPlayer
        assertEquals(bean.generateVideo, player.url)
        // Playback starts asynchronously from the bean's generateVideo URL.
        waitFor { player.currentState == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING }

        // Saving downloads the video to <externalCacheDir>/<id>.mp4. The album copies are found by
        // matching its length.
        val cached = File(watch.externalCacheDir, "${bean.id}.mp4")
        tap(watch.v(R.id.btn_save))
        // Filters the video collection down to files whose size equals the cached download.
        val album = { album(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).filter { it.length() == cached.length() } }
        waitFor { ShadowToast.getTextOfLatestToast() == "保存成功" && album().size == 1 }
        // The cached file's mtime is set to 1,000,000 ms. The second save must add a second album
        // entry and leave that mtime unchanged, so the cached file is reused without being written
        // again.
        cached.setLastModified(1_000_000)
        tap(watch.v(R.id.btn_save))
        // This is the second toast, one for each save.
        assertEquals(2, ShadowToast.shownToastCount())
        waitFor { album().size == 2 }
        assertEquals(1_000_000, cached.lastModified())

        tap(watch.v(R.id.btn_share))
        val share = shadowOf(watch).nextStartedActivity
        assertEquals(ReleaseActivity::class.java.name to bean, share.component!!.className to share.getParcelableExtra<VideoListBean>("videoListBean"))
    }

    @Test
    fun releaseDownloadsAndHandsTheShareToDouyin() {
        TestServer.login("13700000016")
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own external cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        bind()
        val bean = bean(submit("成片", complete = true))
        // Registering a package with this name makes the Douyin app appear installed. The last
        // test leaves it out and expects the install prompt.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.ss.android.ugc.aweme" })
        ShadowEnvironment.addExternalDir("sdcard") // all-files access, as the user switches it on in settings
        // Together with the external dir above, this grants all-files access.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        val release = release(bean)
        assertEquals("成片 的描述", release.v<EditText>(R.id.et_des).text.toString())
        tap(release.v(R.id.btn_upload))
        // The download before the share runs asynchronously, so this polls until an activity is
        // started.
        waitFor { shadowOf(release).peekNextStartedActivity() != null }
        val toEntry = shadowOf(release).nextStartedActivity
        assertEquals(DouYinEntryActivity::class.java.name, toEntry.component!!.className)
        // The started intent's extras parse as a Share.Response. A successful share has no error
        // message and a state of "S" followed by 16 lowercase hex digits.
        val response = Share.Response().apply { fromBundle(toEntry.extras!!) }
        assertEquals(null, response.errorMsg)
        assertTrue(response.mState.matches(Regex("S[0-9a-f]{16}")))
        assertTrue(File(release.externalCacheDir, "${bean.id}.mp4").isFile)
        // DouYinEntryActivity handles the response and finishes straight away.
        assertTrue(Robolectric.buildActivity(DouYinEntryActivity::class.java, toEntry).setup().get().isFinishing)
    }

    @Test
    fun releaseNeedsABoundPlatformAndTheDouyinApp() {
        TestServer.login("13700000017")
        val bean = bean(submit("成片", complete = true))
        val unbound = release(bean)
        // Without a bound platform, the release screen closes itself and sends the user to
        // platform management.
        waitFor { unbound.isFinishing }
        assertEquals(PlatformManageActivity::class.java.name, shadowOf(unbound).nextStartedActivity.component!!.className)

        bind()
        val bound = release(bean)
        // Waits for the view model's list to load, so that the finishing check below runs after
        // the data the unbound case acted on.
        waitFor { ViewModelProvider(bound)[ReleaseViewModel::class.java].list.value != null }
        assertTrue(!bound.isFinishing)
        tap(bound.v(R.id.btn_upload))
        // Douyin is not installed in this test, so uploading stops at this toast and starts no
        // activity.
        assertEquals("您还未安装抖音app，请前往应用市场进行安装", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(bound).nextStartedActivity)
    }
}
