/*
 * Checks MainActivity's bottom tabs against TestServer. Each RadioButton shows the fragment tagged
 * task, video or mine and hides the others. MainActivity.start with an index selects a tab through
 * a new intent, recreating the activity keeps one fragment per opened tab, and an
 * UploadSuccessEvent posted on EventBus refreshes the video and mine lists and deletes the
 * external cache. Each test logs in before building the activity.
 */
package com.sellelix.aijian.ui.task

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.source.event.UploadSuccessEvent
import com.sellelix.aijian.ui.video.fragment.VideoFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Touching TestServer.server starts it before any test reads its address.
            TestServer.server
        }
    }

    /**
     * A tab counts as shown only if its fragment exists and is visible. A missing tag gives false,
     * not an error.
     */
    private fun MainActivity.shown(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.isVisible == true
    /**
     * The cast assumes the container's background is a plain ColorDrawable.
     */
    private fun MainActivity.backdrop() = (findViewById<View>(R.id.container_main)!!.background as ColorDrawable).color

    @Test
    fun tabsSwitchFragmentsAndStartSelectsATab() {
        TestServer.login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Task is the tab shown on launch.
        assertTrue(main.shown("task"))
        main.findViewById<RadioButton>(R.id.rb_video)!!.performClick()
        assertTrue(main.shown("video"))
        assertFalse(main.shown("task"))
        main.findViewById<RadioButton>(R.id.rb_mine)!!.performClick()
        assertTrue(main.shown("mine"))
        assertFalse(main.shown("video"))
        // The mine tab uses a white backdrop, while the task tab uses bg_color.
        assertEquals(Color.WHITE, main.backdrop())
        main.findViewById<RadioButton>(R.id.rb_task)!!.performClick()
        assertTrue(main.shown("task"))
        assertEquals(main.getColor(R.color.bg_color), main.backdrop())

        // start builds an intent that newIntent delivers to the same activity. Index 1 selects the
        // video tab.
        MainActivity.start(main, 1)
        controller.newIntent(shadowOf(main).nextStartedActivity)
        assertTrue(main.findViewById<RadioButton>(R.id.rb_video)!!.isChecked)
        assertTrue(main.shown("video"))
        assertFalse(main.shown("task"))
    }

    @Test
    fun recreatedMainKeepsOneFragmentPerTab() {
        TestServer.login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<RadioButton>(R.id.rb_video)!!.performClick()
        // Mine was never opened before recreate, so only task and video should come back, each
        // exactly once.
        controller.recreate()
        val main = controller.get()
        // Filtering keeps only the tab tags, so other fragments in the manager are ignored.
        // Sorting makes the order irrelevant.
        assertEquals(listOf("task", "video"), main.supportFragmentManager.fragments.mapNotNull { it.tag }.filter { it in listOf("task", "video", "mine") }.sorted())
        assertTrue(main.shown("video"))
        assertFalse(main.shown("task"))
    }

    @Test
    fun uploadSuccessRefreshesVideoAndMineListsAndEmptiesTheCache() {
        // A separate account keeps this test's upload and name change out of the other tests'
        // lists.
        TestServer.login("13800000044")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<RadioButton>(R.id.rb_video)!!.performClick()
        main.findViewById<RadioButton>(R.id.rb_mine)!!.performClick()
        val video = main.supportFragmentManager.findFragmentByTag("video") as VideoFragment
        val name = main.findViewById<TextView>(R.id.tv_name)!!
        // The test waits until mine shows a name and the video list shows its empty layout, so the
        // refresh starts from a known state.
        waitFor { name.text.isNotEmpty() && video.mAdapter.emptyLayout!!.findViewById<View>(R.id.ll_empty_layout)!!.visibility == View.VISIBLE }

        // These server changes bypass the UI, so only the event can bring them on screen.
        TestServer.post("api/video/uploadVideoGeneral", mapOf("taskId" to "T2001", "templateId" to "TP101",
            "title" to "春日开箱", "des" to "新品", "cover" to TestServer.server.url() + "media/cover_TP101.png"))
        TestServer.post("api/user/edit", mapOf("username" to "小剪"))
        // The file in externalCacheDir is expected to be deleted by the event's handling.
        val clip = File(main.externalCacheDir, "clip.mp4").apply { writeText("x") }
        EventBus.getDefault().post(UploadSuccessEvent())
        // Both lists refresh: the single new video appears, and the name shows the edited
        // username.
        waitFor { video.mDatas.map { it.title } == listOf("春日开箱") && name.text.toString() == "小剪" }
        assertFalse(clip.exists())
    }
}
