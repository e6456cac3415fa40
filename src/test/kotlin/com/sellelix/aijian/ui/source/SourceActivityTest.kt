/*
 * Drives SourceActivity for template TP101 through the SourceTestBase helpers. Each test opens the
 * screen, fills both user slots from the album grid, and checks slot contents, the next button,
 * and composing into a PreviewActivity launch that then hands off to UploadActivity. `filled` must
 * run first because `openAlbum` sets `controller`, and later steps read the same activity through
 * `controller.get()`. Preset files and composing finish off the main thread, so their results are
 * polled with `waitFor` instead of only idling the looper.
 */
package com.sellelix.aijian.ui.source

import android.view.View
import android.widget.TextView
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.source.activity.PreviewActivity
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.source.activity.UploadActivity
import com.sellelix.aijian.widget.PreviewVideoView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import host.Clips
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class SourceActivityTest : SourceTestBase() {

    /**
     * Builds the paths of TP101's preset segments 0 and 3 in the given cache dir and blocks until
     * both files exist, because the activity writes them in the background. Index 1 of the result
     * is segment 3.
     */
    private fun presets(cache: File?) = listOf(0, 3).map { File(cache, "preset_TP101_$it.mp4") }.also { p -> waitFor { p.all { it.exists() } } }

    /** TP101 (preset 2 s, user 3 s, user 3 s, preset 2 s) with both user slots picked from the album. */
    private fun filled(first: (SourceActivity) -> Unit = {}): Pair<File, File> {
        // Clip a is added 100 s after b. The two taps below put a in slot 0 and b in slot 1, so
        // the grid lists the newer clip at position 0.
        val a = albumClip("my a.mp4", 4.0, 1_700_000_100)
        // At 3.5 s and without an audio track, b still exceeds its 3 s slot, like a at 4 s.
        val b = albumClip("b.mp4", 3.5, 1_700_000_000, audio = false)
        // `first` runs on the new activity before the album tab opens, so a test can inspect the
        // empty state. openAlbum waits for 2 videos plus the footer.
        val grid = openAlbum(2, first)
        // Each tap fills the first empty slot, so two taps leave none empty.
        grid.tap(0)
        grid.tap(1)
        return a to b
    }

    @Test
    fun slotsPresetsPicksDeleteNextAndClose() {
        // The lambda runs before any pick: both paths are empty and the prompt asks for 2 clips.
        // It waits for the presets before measuring segment 3 at about 2 s.
        val (a, b) = filled { activity ->
            assertEquals(listOf("", ""), activity.slotPaths())
            assertEquals("请拍摄2段素材", activity.view<TextView>(R.id.tv_total).text)
            assertEquals(2.0, Clips.seconds(presets(activity.externalCacheDir)[1].path), 0.1)
        }
        val activity2 = controller.get()
        assertEquals(listOf(a.path, b.path), activity2.slotPaths())
        val next = activity2.view<TextView>(R.id.btn_next)
        // The selected state of next marks that every slot is filled. It clears as soon as one
        // slot is emptied.
        assertTrue(next.isSelected)
        assertEquals("选择完毕，点击下一步开始成片", activity2.view<TextView>(R.id.tv_total).text)

        // Delete empties only that slot's path. The slot itself stays, so the list still has two
        // entries.
        activity2.slots().item(0).v<View>(R.id.btn_delete).performClick()
        assertEquals(listOf("", b.path), activity2.slotPaths())
        assertFalse(next.isSelected)
        next.performClick()
        // With a slot empty, pressing next starts no activity.
        assertNull(shadowOf(activity2).nextStartedActivity)
        activity2.albumGrid().tap(0) // fills the first empty slot
        assertEquals(listOf(a.path, b.path), activity2.slotPaths())

        // Close asks for confirmation first. idle lets the dialog appear before it is looked up.
        activity2.view<View>(R.id.btn_close).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()!!
        assertEquals("确定要退出吗？", dialog.findViewById<TextView>(R.id.common_tv_msg)!!.text)
        dialog.findViewById<View>(R.id.common_btn_confirm)!!.performClick()
        assertTrue(activity2.isFinishing)
    }

    @Test
    fun composeInTemplateOrderThenPreviewAndGoOn() {
        // Only the side effect of filling the slots is needed here. The presets must exist before
        // next is pressed, so the test waits for them and idles.
        filled()
        val activity = controller.get()
        presets(activity.externalCacheDir)
        idle()
        activity.view<View>(R.id.btn_next).performClick()
        // Composing runs for real in the background, so up to 60 s are allowed for the Preview
        // launch.
        waitFor(60_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val toPreview = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, toPreview.component!!.className)
        val target = toPreview.getStringExtra("path")!!
        // The target should be preset 2 s + 3 s + 3 s + preset 2 s, which is 10 s within 0.3 s.
        assertEquals(2.0 + 3 + 3 + 2, Clips.seconds(target), 0.3)
        val userClips = toPreview.getStringArrayListExtra("pathList")!!
        // Each duration is rounded to the nearest half second, e.g. 2.96 s gives round(5.92) / 2 =
        // 3.0.
        assertEquals(listOf(3.0, 3.0), userClips.map { Clips.seconds(it) }.map { Math.round(it * 2) / 2.0 })
        // The concat_ list in cacheDir shows the order in which segments are joined. For each
        // line, the test keeps the text after the last '/', drops the last character, and strips a
        // leading cutN, so "cut0my a.ts" plus its last character becomes "my a.ts".
        val concat = activity.cacheDir.listFiles()!!.single { it.name.startsWith("concat_") }.readLines()
        val order = concat.map { it.substringAfterLast('/').dropLast(1).replace(Regex("^cut\\d+"), "") }
        // Template order is preset 0, slot a, slot b, preset 3, with every segment as .ts.
        assertEquals(listOf("preset_TP101_0.ts", "my a.ts", "b.ts", "preset_TP101_3.ts"), order)

        // PreviewActivity is built from the captured intent, the way the system would start it.
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, toPreview).setup().get()
        val player = preview.findViewById<PreviewVideoView>(R.id.detail_player)!!
        assertEquals(target, player.url)
        waitFor { player.currentState == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING }
        // Next on the preview forwards the task, template, target, user clips and copywriting to
        // UploadActivity unchanged.
        preview.findViewById<View>(R.id.btn_next)!!.performClick()
        val toUpload = shadowOf(preview).nextStartedActivity
        assertEquals(UploadActivity::class.java.name, toUpload.component!!.className)
        assertEquals("T2001", toUpload.getStringExtra("taskId"))
        assertEquals("TP101", toUpload.getStringExtra("templateId"))
        assertEquals(target, toUpload.getStringExtra("path"))
        assertEquals(userClips, toUpload.getStringArrayListExtra("pathList"))
        assertEquals("春季新品来啦！一眼心动的外观，细节处处用心，快来门店体验吧。", toUpload.getStringExtra("copyWriting"))
    }

    @Test
    fun aClipGoneBeforeComposeFailsWithAToast() {
        val (a, _) = filled()
        // a's file is deleted after it was picked, while the slot still holds its path, so
        // composing must fail.
        a.delete()
        val activity = controller.get()
        activity.view<View>(R.id.btn_next).performClick()
        // The failure is reported as a toast rather than a launch.
        waitFor(60_000) { ShadowToast.getTextOfLatestToast() == "合成失败" }
        // Two more seconds of looper time give a late launch the chance to appear before the check
        // that none did.
        idle(2)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
