/*
 * Runs the upload flow from PreviewActivity's next button into UploadActivity against TestServer,
 * under one account logged in before each test. `fromPreview` makes a 2 s target and two 1 s clips
 * in a temp dir, so each test starts where composing would end. Covers come from PicActivity
 * through `pickLocalCover` or from CoverActivity's AI generation, and each result is handed back
 * with receiveResult. The tests check what the server stored through `myVideos`, the fields filled
 * from the copywriting, the order of the form checks, a missing storage token and an ended task.
 */
package com.sellelix.aijian.ui.upload

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.mq.kiddo.common.dialog.ProgressDialogFragment
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.source.activity.CoverActivity
import com.sellelix.aijian.ui.source.activity.PicActivity
import com.sellelix.aijian.ui.source.activity.PreviewActivity
import com.sellelix.aijian.ui.source.activity.UploadActivity
import com.sellelix.aijian.ui.source.viewmodel.UploadModel
import com.sellelix.aijian.ui.source.album
import com.sellelix.aijian.ui.video.fragment.VideoFragment
import host.Clips
import host.StandInMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() { TestServer.server }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets its own temp dir.
     */
    private val dir: File = Files.createTempDirectory("upload").toFile()

    @Before
    fun setUp() {
        TestServer.login("13700000013")
        StandInMediaStore.install()
    }

    /**
     * The helper defaults to a full second of looper time, so network callbacks posted to the main
     * thread can run.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Idling before the click lets pending layout and posted work finish first.
     */
    private fun tap(v: View) { idle(); v.performClick() }
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)!!
    /**
     * Toasts can follow network calls, so up to 30 s are allowed.
     */
    private fun toast(text: String) = waitFor(30_000) { ShadowToast.getTextOfLatestToast() == text }

    /** UploadActivity as PreviewActivity's "next" starts it, after a composed target and two user clips. */
    private fun fromPreview(copyWriting: String, taskId: String = "T2001"): UploadActivity {
        // Only the lengths of these clips matter: two of 1 s and a 2 s target.
        val clips = arrayListOf(Clips.make(File(dir, "clip1.mp4"), 1.0).path, Clips.make(File(dir, "clip2.mp4"), 1.0).path)
        val intent = Intent(app, PreviewActivity::class.java).putExtra("path", Clips.make(File(dir, "target.mp4"), 2.0).path)
            .putExtra("taskId", taskId).putExtra("templateId", "TP101").putExtra("pathList", clips).putExtra("copyWriting", copyWriting)
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        // UploadActivity is started exactly as the preview starts it, with all five extras.
        preview.v<View>(R.id.btn_next).performClick()
        return Robolectric.buildActivity(UploadActivity::class.java, shadowOf(preview).nextStartedActivity).setup().get()
    }

    /** Picks the album's picture in PicActivity and hands it back to [upload]. */
    private fun pickLocalCover(upload: UploadActivity) {
        val picture = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.jpg")
        // A black 1920x1080 JPEG in Pictures gives the picker an image at grid position 0.
        ImageIO.write(BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        tap(upload.v(R.id.container_pic))
        // container_pic starts PicActivity for a result.
        val pick = shadowOf(upload).nextStartedActivityForResult
        assertEquals(PicActivity::class.java.name, pick.intent.component!!.className)
        val pic = Robolectric.buildActivity(PicActivity::class.java, pick.intent).setup().get()
        val grid = pic.v<RecyclerView>(R.id.recyclerView)
        // The grid fills after an asynchronous album query, so the test polls with short idles
        // until the first cell binds.
        waitFor { idle(100); grid.findViewHolderForAdapterPosition(0) != null }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(pic.isFinishing)
        // PicActivity finishes and returns the file path in the data extra.
        assertEquals(picture.path, shadowOf(pic).resultIntent.getStringExtra("data"))
        shadowOf(upload).receiveResult(pick.intent, shadowOf(pic).resultCode, shadowOf(pic).resultIntent)
    }

    /**
     * The tests read the first entry as the latest upload.
     */
    private fun myVideos() = TestServer.post("api/video/videoPageList", mapOf("currentPage" to 1, "pageSize" to 20))
        .getAsJsonArray("data").map { it as JsonObject }

    @Test
    fun localCoverUploadsAndMainListsTheVideo() {
        // MainActivity is opened first on the video tab, so the upload's return can refresh its
        // list.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().v<RadioButton>(R.id.rb_video).performClick()
        val videos = main.get().supportFragmentManager.findFragmentByTag("video") as VideoFragment

        val upload = fromPreview("春季新品来啦！一眼心动的外观，细节处处用心")
        // The title is the copywriting up to its first "！", and the content repeats the whole text
        // with that mark turned into "，".
        waitFor { upload.v<EditText>(R.id.et_title).text.toString() == "春季新品来啦" }
        assertTrue(upload.v<EditText>(R.id.et_content).text.startsWith("春季新品来啦，一眼心动的外观"))
        pickLocalCover(upload)
        // The agreement must be ticked before an upload goes ahead.
        tap(upload.v(R.id.iv_agree_rules))
        tap(upload.v(R.id.btn_upload))
        toast("上传成功")

        val video = myVideos().first()
        // Status 1 is what the list row below shows as 已完成.
        assertEquals(1, video["status"].asInt)
        assertTrue(video["cover"].asString.matches(Regex(".*/aijian-video/a_aijian_\\d+\\.jpg")))
        // The target is named from taskId, templateId, a number and the local file name, under
        // aijian-video.
        assertTrue(video["generateVideo"].asString.matches(Regex(".*/aijian-video/T2001_TP101_\\d+_target\\.mp4")))
        // named apart, so another upload of clips with these names cannot overwrite them
        assertEquals(listOf("clip1", "clip2"), TestServer.server.originVideos(video["id"].asString).map {
            Regex(".*/aijian-video/T2001_TP101_\\d+_(clip\\d)\\.mp4").find(it)!!.groupValues[1] }.sorted())
        // After success, UploadActivity starts MainActivity with index 1, the video tab.
        val toMain = shadowOf(upload).nextStartedActivity
        assertEquals(1, toMain.getIntExtra("index", 0))
        // Delivering the intent to the open activity selects the video tab and reloads its list.
        main.newIntent(toMain)
        waitFor { videos.mDatas.any { it.id == video["id"].asString } }
        assertTrue(main.get().v<RadioButton>(R.id.rb_video).isChecked)
        assertEquals("任务状态：已完成", videos.requireView().findViewById<RecyclerView>(com.mq.kiddo.common.R.id.recyclerView_fragment)
            .also { idle(100) }.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_status).text)
    }

    @Test
    fun aiCoverIsRetriedSavedAndConfirmed() {
        val upload = fromPreview("节日祝福送给你")
        // tv_ai_cover appears once UploadActivity's asynchronous setup has filled the form.
        waitFor { upload.v<View>(R.id.tv_ai_cover).visibility == View.VISIBLE }
        tap(upload.v(R.id.tv_ai_cover))
        val ask = shadowOf(upload).nextStartedActivityForResult
        val cover = Robolectric.buildActivity(CoverActivity::class.java, ask.intent).setup().get()
        // The generated cover is read directly from CoverActivity's UploadModel LiveData.
        val generated = ViewModelProvider(cover)[UploadModel::class.java].generateCover
        waitFor { generated.value != null }
        val first = generated.value!!.result!!
        tap(cover.v(R.id.tv_retry))
        // Retry must produce a different result, so the test waits until the value changes.
        waitFor { generated.value!!.result != first }
        val second = generated.value!!.result!!
        tap(cover.v(R.id.tv_save))
        toast("保存成功")
        // Save writes the picture to the media store, leaving exactly one non-empty image there.
        assertEquals(1, album(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).count { it.length() > 0 })
        tap(cover.v(R.id.btn_sure))
        // Confirm returns the latest cover, the second, in the data extra.
        assertEquals(second, shadowOf(cover).resultIntent.getStringExtra("data"))
        shadowOf(upload).receiveResult(ask.intent, shadowOf(cover).resultCode, shadowOf(cover).resultIntent)

        tap(upload.v(R.id.iv_agree_rules))
        tap(upload.v(R.id.btn_upload))
        toast("上传成功")
        // The server keeps that returned cover URL as the video's cover.
        assertEquals(second, myVideos().first()["cover"].asString)
    }

    @Test
    fun requiredFieldsToastAndAiTextNeedsInput() {
        // Empty copywriting leaves title and description empty and shows the AI description entry.
        val upload = fromPreview("")
        waitFor { upload.v<View>(R.id.container_ai_desc).visibility == View.VISIBLE }
        val title = upload.v<EditText>(R.id.et_title)
        val content = upload.v<EditText>(R.id.et_content)
        // Without input, AI text only toasts, and the AI cover starts nothing.
        tap(upload.v(R.id.btn_ai_desc))
        assertEquals("输入灵感文案，让AI帮你完善吧~", ShadowToast.getTextOfLatestToast())
        tap(upload.v(R.id.tv_ai_cover))
        assertNull(shadowOf(upload).nextStartedActivity)

        val submit = upload.v<View>(R.id.btn_upload)
        // The checks run in a fixed order: agreement, title, description, cover. Each toast
        // appears only once the earlier field is filled.
        tap(submit)
        assertEquals("请勾选协议", ShadowToast.getTextOfLatestToast())
        tap(upload.v(R.id.iv_agree_rules))
        tap(submit)
        assertEquals("请输入视频标题", ShadowToast.getTextOfLatestToast())
        title.setText("周末")
        tap(submit)
        assertEquals("请输入视频描述", ShadowToast.getTextOfLatestToast())
        content.setText("城南新开的面馆，")
        tap(submit)
        assertEquals("请选择视频封面", ShadowToast.getTextOfLatestToast())

        // With both fields filled, the reply rewrites them. Description "城南新开的面馆，" and title "周末"
        // become the title "城南新开的面馆" and a content line holding both with a hashtag for each.
        tap(upload.v(R.id.btn_ai_desc))
        waitFor { title.text.toString() == "城南新开的面馆" }
        assertEquals("城南新开的面馆，周末。 #城南新开的面馆 #周末", content.text.toString())
        assertEquals("重新生成", upload.v<TextView>(R.id.btn_ai_desc).text)
    }

    @Test
    fun withoutAStorageTokenTheUploadStopsAndTheDialogCloses() {
        // The app is pointed at a port freed by a closed ServerSocket, so every request fails to
        // connect. RetrofitHelper.init rebuilds the client with that address.
        System.setProperty("aijian.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        RetrofitHelper.init()
        try {
            val upload = fromPreview("")
            // The request made on opening fails and shows the network toast.
            toast("网络请求失败，请检查网络后重试")
            upload.v<EditText>(R.id.et_title).setText("周末")
            upload.v<EditText>(R.id.et_content).setText("城南新开的面馆")
            pickLocalCover(upload)
            tap(upload.v(R.id.iv_agree_rules))
            tap(upload.v(R.id.btn_upload))
            // Without a storage token the upload halts. The progress dialog must still close, and
            // no cover URL is set.
            waitFor { upload.supportFragmentManager.fragments.none { it is ProgressDialogFragment } }
            assertTrue(upload.mCoverUrl.isEmpty())
        } finally {
            // The address is restored in finally, so later tests reach TestServer even after a
            // failed assertion.
            System.setProperty("aijian.server", TestServer.server.url())
            RetrofitHelper.init()
        }
    }

    @Test
    fun endedTaskIsRefusedAfterTheCoverUpload() {
        // T2004 has ended on the server.
        val upload = fromPreview("新春快乐", taskId = "T2004")
        waitFor { upload.v<EditText>(R.id.et_title).text.isNotEmpty() }
        pickLocalCover(upload)
        tap(upload.v(R.id.iv_agree_rules))
        tap(upload.v(R.id.btn_upload))
        toast("任务已结束")
        // The cover is uploaded before the task is refused, so mCoverUrl is already set.
        assertTrue(upload.mCoverUrl.isNotEmpty())
        // No visible fragment means the progress dialog has closed.
        assertNull(upload.supportFragmentManager.fragments.firstOrNull { it.isVisible })
        // Every started intent is drained, and none may lead back to MainActivity.
        assertTrue(generateSequence { shadowOf(upload).nextStartedActivity }.none { it.component!!.className == MainActivity::class.java.name })
        // The server holds no video with this title.
        assertTrue(myVideos().none { it["title"].asString == "新春快乐" })
    }
}
