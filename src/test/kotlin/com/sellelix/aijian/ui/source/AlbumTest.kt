/*
 * Robolectric tests for the album tab of the source screen, built on helpers from SourceTestBase.
 * Clips are seeded with a duration, a timestamp and optional codec or audio settings. The first
 * test checks which clips the grid shows, their order and graying, the pick rules for too-short
 * and too-long clips, and adding a clip from the full-screen preview. The other tests check that a
 * failed media query reports only the failure, and that preview add and grid taps respect the
 * minimum length and the template's two slots.
 */
package com.sellelix.aijian.ui.source

import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.base.VideoActivity
import com.sellelix.aijian.util.QueryProcessor
import com.sellelix.aijian.widget.PreviewVideoView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class AlbumTest : SourceTestBase() {
    /**
     * Base timestamp for seeded clips; later clips get larger offsets from it, and the grid orders
     * them by those offsets.
     */
    private val t = 1_700_000_000L


    /**
     * Taps the item's enlarge button and builds VideoActivity from the intent it starts. It
     * returns the controller so the caller can drive the preview's lifecycle.
     */
    private fun RecyclerView.preview(position: Int): ActivityController<VideoActivity> {
        item(position).v<View>(R.id.btn_fangda).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        return Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
    }

    private fun RecyclerView.visibility(position: Int, id: Int) = item(position).v<View>(id).visibility

    @Test
    fun h264VideosNewestFirstShortGrayedLongRefusedPickAndPreviewAdd() {
        val old = albumClip("old.mp4", 4.0, t)
        albumClip("long.mp4", 61.0, t + 10, audio = false)
        albumClip("mpeg4.mp4", 5.0, t + 20, codec = "mpeg4")
        val new = albumClip("new.mp4", 5.0, t + 30)
        albumClip("视频.mp4", 5.0, t + 40)
        albumClip("short.mp4", 2.0, t + 50)
        // The grid holds four positions, newest first: short (t+50), new (t+30), long (t+10) and
        // old (t). The mpeg4 clip and 视频.mp4 are not among them.
        val grid = openAlbum(4)
        val activity = controller.get()
        assertEquals("00:02", grid.item(0).v<TextView>(R.id.tv_duration).text)
        // Only the 2 s clip, at position 0, is grayed.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), (0..3).map { grid.visibility(it, R.id.view_gray) })

        // Tapping the grayed clip fills no slot and shows no toast.
        grid.tap(0)
        assertEquals(listOf("", ""), activity.slotPaths())
        assertNull(ShadowToast.getLatestToast())
        // The 61 s clip is refused with the 60 second limit toast.
        grid.tap(2)
        assertEquals("视频时长不能超过60秒", ShadowToast.getTextOfLatestToast())
        grid.tap(1)
        assertEquals(listOf(new.path, ""), activity.slotPaths())
        assertEquals(View.VISIBLE, grid.visibility(1, R.id.iv_select))

        // Position 3 is the oldest clip, a 4 s one, so the preview player's URL is its path.
        val preview = grid.preview(3)
        val video = preview.get()
        val add = video.findViewById<TextView>(R.id.tv_add)!!
        val player = video.findViewById<PreviewVideoView>(R.id.detail_player)!!
        assertEquals(old.path, player.url)
        player.startButton.performClick()
        TestServer.waitFor { player.v<TextView>(R.id.video_total).text == "00:04" }
        repeat(2) { idle(1) } // two ticks of the player's clock
        assertEquals("00:02", player.v<TextView>(R.id.video_current).text)
        assertEquals("添加", add.text)
        // Adding from the preview fills the second slot, relabels the button and marks position 3
        // in the grid behind it.
        video.findViewById<View>(R.id.container_add)!!.performClick()
        assertEquals(listOf(new.path, old.path), activity.slotPaths())
        assertEquals("已添加", add.text)
        assertEquals(View.VISIBLE, grid.visibility(3, R.id.iv_select))
        // Once both slots are filled, position 0 is no longer grayed.
        assertEquals(listOf(View.GONE, View.GONE), listOf(0, 2).map { grid.visibility(it, R.id.view_gray) })
        // Destroying the preview returns its player to the normal state.
        preview.pause().stop().destroy()
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_NORMAL, player.currentState)
    }

    @Test
    fun aFailedMediaQueryReportsTheFailureAlone() {
        val calls = LinkedBlockingQueue<String>()
        // Registering a null provider for the media authority makes the query fail.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null) // the media store does not answer
        QueryProcessor(RuntimeEnvironment.getApplication()).queryAll(object : QueryProcessor.QueryCallback {
            override fun querySuccess(multiModels: ArrayList<QueryProcessor.MultiModel>) { calls.add("success") }
            override fun queryFailed() { calls.add("failed") }
        })
        // The failure arrives within 10 s. The 1 s wait afterwards proves no success callback
        // follows it.
        assertEquals("failed", calls.poll(10, TimeUnit.SECONDS))
        assertNull(calls.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun previewAddRefusesAShortClipAndAFullTemplate() {
        val short = albumClip("short.mp4", 2.0, t)
        albumClip("a.mp4", 3.0, t + 1)
        albumClip("b.mp4", 3.0, t + 2)
        val grid = openAlbum(3)
        val activity = controller.get()
        // A preview started with only a path has nothing to add, so the add row leaves both slots
        // empty.
        VideoActivity.start(activity, short.path)
        val byPath = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        byPath.findViewById<View>(R.id.container_add)!!.performClick() // a path alone is no item to add
        assertEquals(listOf("", ""), activity.slotPaths())
        // Position 2 is the oldest, the 2 s clip; adding it from preview is refused with the 3
        // second minimum toast.
        grid.preview(2).get().findViewById<View>(R.id.container_add)!!.performClick()
        assertEquals("选择视频时，视频时长不能小于3秒", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", ""), activity.slotPaths())

        grid.tap(0)
        grid.tap(1)
        // A third tap, on the already selected position 0, gets the two-item limit toast and still
        // leaves exactly two slots filled.
        grid.tap(0)
        assertEquals("最多选择2张照片或视频", ShadowToast.getTextOfLatestToast())
        assertEquals(2, activity.slotPaths().filter { it!!.isNotEmpty() }.size)
    }
}
