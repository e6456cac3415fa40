/*
 * Robolectric tests for the capture tab of the source screen, opened with template index 1, which
 * has a single slot. The first test sets the timer, sound, flash and facing controls, records a
 * take, then saves it to the album from CapturePreviewActivity and adds it to the slot. The second
 * test records and then cancels a take through the confirm dialog, leaving the slot empty and
 * recording possible again. Helpers tap a control and idle, read a control's visibility, and find
 * the CameraView.
 */
package com.sellelix.aijian.ui.source

import android.view.View
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.sellelix.aijian.R
import com.sellelix.aijian.ui.source.activity.CapturePreviewActivity
import com.sellelix.aijian.widget.TemplateVideoView
import host.Clips
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CaptureTest : SourceTestBase() {
    /** TP103: a 2 s preset, then one 5 s slot; the capture tab is shown first. */
    private fun capture(): View {
        // Assigns the inherited controller so helpers such as slotPaths act on this screen.
        controller = openSource(templateIndex = 1)
        return controller.get().supportFragmentManager.findFragmentByTag("capture")!!.requireView()
    }

    private fun View.tap(id: Int) = v<View>(id).performClick().also { idle() }
    private fun View.shown(id: Int) = v<View>(id).visibility

    @Test
    fun timerSoundFlashFacingTakePreviewSaveAndAdd() {
        val screen = capture()
        val camera = camera(screen)
        screen.tap(R.id.ib_time) // 3 s
        screen.tap(R.id.ib_sound) // off
        // One tap sets the flash to TORCH.
        screen.tap(R.id.ib_flash)
        assertEquals(Flash.TORCH, camera.flash)
        // The camera starts on FRONT, and each tap of ib_face flips it: FRONT, BACK, FRONT.
        val facings = listOf(camera.facing) + (1..2).map { screen.tap(R.id.ib_face); camera.facing }
        assertEquals(listOf(Facing.FRONT, Facing.BACK, Facing.FRONT), facings)

        screen.tap(R.id.btn_start)
        // With the 3 s timer, the countdown shows and the record progress stays hidden for the
        // first two seconds.
        assertEquals(View.VISIBLE, screen.shown(R.id.tv_time))
        idle(2)
        assertEquals(View.INVISIBLE, screen.shown(R.id.btn_progress))
        // Robolectric runs the record button's 5 s animation to its end as soon as the take starts
        idle(1)
        assertEquals(View.VISIBLE, screen.shown(R.id.btn_progress))
        assertEquals("录制完成", ShadowToast.getTextOfLatestToast())

        // Confirming the take starts CapturePreviewActivity, built here from that intent.
        screen.tap(R.id.ib_confirm)
        val intent = shadowOf(controller.get()).nextStartedActivity
        val preview = Robolectric.buildActivity(CapturePreviewActivity::class.java, intent).setup().get()
        val clip = preview.findViewById<TemplateVideoView>(R.id.detail_player)!!.url
        // The saved clip lasts about 5 s (within 0.2 s) and has only a video stream, since sound
        // was turned off.
        assertEquals(5.0, Clips.seconds(clip), 0.2)
        assertEquals(listOf("video"), Clips.streams(clip))
        preview.findViewById<View>(R.id.container_save_video)!!.performClick()
        preview.findViewById<View>(R.id.btn_confirm)!!.performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        // Saving writes exactly one album entry whose length equals the clip file's.
        assertEquals(java.io.File(clip).length(), album(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single().length())
        assertTrue(preview.isFinishing)
        // The take fills the template's one slot, the next button becomes selected, and the start
        // button shows again.
        assertEquals(listOf(clip), controller.get().slotPaths())
        assertTrue(controller.get().view<View>(R.id.btn_next).isSelected)
        assertEquals(View.VISIBLE, screen.shown(R.id.btn_start))
    }

    @Test
    fun cancelDropsTheTake() {
        val screen = capture()
        screen.tap(R.id.btn_start)
        // After five seconds the take ends and the confirm button appears.
        idle(5)
        assertEquals(View.VISIBLE, screen.shown(R.id.ib_confirm))
        screen.tap(R.id.ib_cancel)
        // Cancelling asks for confirmation; after confirming, the confirm button hides, start
        // returns, and the slot stays empty.
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.common_btn_confirm)!!.performClick()
        idle()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.ib_confirm, R.id.btn_start).map { screen.shown(it) })
        assertEquals(listOf(""), controller.get().slotPaths())
        // A new take can start right after the cancel.
        screen.v<View>(R.id.btn_start).performClick()
        assertTrue(camera(screen).isTakingVideo)
    }

    private fun camera(screen: View) = screen.v<CameraView>(R.id.camera)
}
