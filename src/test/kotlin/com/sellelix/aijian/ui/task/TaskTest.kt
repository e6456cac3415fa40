/*
 * Exercises the task flow from the task tab of MainActivity through TaskDetailActivity and
 * TemplateActivity to SourceActivity, with data from TestServer. The helpers build each screen
 * from the intent the previous screen started: `taskTab` sets the page size before the first load,
 * `detail` waits for the task title, and `template` clicks the detail's template button. The main
 * looper is advanced by hand with `idle`, and network results are polled with `waitFor`. `answer`
 * plays out the permission request, granting what the given results say before calling
 * onRequestPermissionsResult.
 */
package com.sellelix.aijian.ui.task

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.task.activity.TaskDetailActivity
import com.sellelix.aijian.ui.task.activity.TemplateActivity
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import com.sellelix.aijian.ui.task.fragment.TaskFragment
import com.sellelix.aijian.ui.task.viewmodel.TaskViewModel
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.widget.TemplateVideoView
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Touching TestServer.server starts it before any test reads its address.
            TestServer.server
        }
    }

    /**
     * Advances the main looper by ms of fake time, so posted work and countdown ticks run.
     */
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Only VISIBLE counts as shown. INVISIBLE and GONE both count as hidden.
     */
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /** The task tab of a new MainActivity, its first page loaded. */
    private fun taskTab(pageSize: Int = 20): TaskFragment {
        TestServer.login()
        // Only create runs here, so mPageSize is set before the fragment goes on to start, resume
        // and load.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val tasks = controller.get().supportFragmentManager.findFragmentByTag("task") as TaskFragment
        tasks.mPageSize = pageSize
        controller.start().resume().visible()
        // The first page arrives asynchronously. The idle that follows lets the adapter bind rows.
        waitFor { tasks.mDatas.isNotEmpty() }
        idle()
        return tasks
    }

    private fun TaskFragment.row(i: Int): View {
        // Rows off screen have no view holder, so row i is scrolled into the layout first.
        // Otherwise the lookup returns null and the !! throws.
        mRecyclerView!!.scrollToPosition(i)
        idle()
        return mRecyclerView!!.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Adds up the hour, minute and second boxes in seconds, e.g. 01, 02, 03 gives 3600 + 120 + 3 =
     * 3723.
     */
    private fun View.countdown() = listOf(R.id.tv_hour, R.id.tv_minute, R.id.tv_second).map { text(it).toLong() }
        .let { (h, m, s) -> h * 3600 + m * 60 + s }

    /** TaskDetailActivity of [id], its detail loaded. */
    private fun detail(id: String, templateId: String): TaskDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity::class.java)
            .putExtra("id", id).putExtra("templateId", templateId)
        val detail = Robolectric.buildActivity(TaskDetailActivity::class.java, intent).setup().get()
        // tv_title_task stays empty until the detail request returns.
        waitFor { detail.findViewById<TextView>(R.id.tv_title_task)!!.text.isNotEmpty() }
        idle()
        return detail
    }

    @Test
    fun taskListShowsStatusCountdownAndNewTagAndOpensTheDetail() {
        val tasks = taskTab()
        // The server lists four tasks in this order: two in progress, one pre-release and one
        // ended.
        assertEquals(listOf("T2001", "T2002", "T2003", "T2004"), tasks.mDatas.map { it.id })
        val first = tasks.row(0)
        assertEquals("春季新品短视频征集", first.text(R.id.tv_title))
        assertEquals("任务状态：进行中", first.text(R.id.tv_status))
        assertEquals("去完成", first.text(R.id.btn_finish))
        assertTrue(first.shown(R.id.tv_new_tag))
        assertTrue(first.shown(R.id.container_cut_down))
        val left = first.countdown()
        // The first task's countdown must be positive and at most ten hours.
        assertTrue("$left s left", left in 1..10 * 3600)
        // One second of looper time must lower the countdown by exactly one.
        idle(1000)
        assertEquals(left - 1, tasks.row(0).countdown())

        // An in-progress task need not show the new tag or the countdown.
        val open = tasks.row(1)
        assertEquals("任务状态：进行中", open.text(R.id.tv_status))
        assertFalse(open.shown(R.id.tv_new_tag))
        assertFalse(open.shown(R.id.container_cut_down))
        val coming = tasks.row(2)
        assertEquals("任务状态：预发布", coming.text(R.id.tv_status))
        // A pre-release task hides the finish button.
        assertFalse(coming.shown(R.id.btn_finish))
        val ended = tasks.row(3)
        assertEquals("任务状态：已结束", ended.text(R.id.tv_status))
        assertFalse(ended.shown(R.id.tv_new_tag))
        assertFalse(ended.shown(R.id.container_cut_down))

        // A row click opens the detail with the task id and its template id.
        tasks.row(0).performClick()
        val toDetail = shadowOf(tasks.requireActivity()).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, toDetail.component!!.className)
        assertEquals("T2001", toDetail.getStringExtra("id"))
        assertEquals("TP101", toDetail.getStringExtra("templateId"))
    }

    @Test
    fun loadMoreUntilAShortPageThenPullToRefresh() {
        // With a page size of 3, the four tasks arrive as 3 and then a short page of 1. That short
        // page sets load-more to End.
        val tasks = taskTab(pageSize = 3) // the server's four tasks fit one page of 20
        assertEquals(3, tasks.mDatas.size)
        tasks.mRecyclerView!!.scrollToPosition(tasks.mAdapter.itemCount - 1)
        // Scrolling to the last item triggers load-more. Calling idle inside waitFor keeps the
        // looper running while polling.
        waitFor { idle(); tasks.mDatas.size == 4 }
        assertEquals(LoadMoreStatus.End, tasks.mAdapter.loadMoreModule.loadMoreStatus)

        tasks.mRecyclerView!!.scrollToPosition(0)
        idle()
        val swipe = tasks.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_fragment)!!
        // A synthetic drag from y = 10 to y = 510 in ten 50 px steps pulls far enough for
        // swipe-to-refresh to start.
        val t = SystemClock.uptimeMillis()
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 10f, 0))
        for (i in 1..10) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50f, 10f + i * 50, 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 50f, 510f, 0))
        assertTrue(swipe.isRefreshing)
        // SwipeRefreshLayout tells its listener from View.onAnimationEnd, which Robolectric's animation runner never calls
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh reloads page one, so the list drops back to 3 items and load-more returns to
        // Complete.
        waitFor { tasks.mDatas.size == 3 && !swipe.isRefreshing }
        assertEquals(LoadMoreStatus.Complete, tasks.mAdapter.loadMoreModule.loadMoreStatus)
    }

    @Test
    fun aListViewMadeAgainTakesAnErrorOnce() {
        val tasks = taskTab()
        // Detach and attach destroy the fragment's view and create it again, so its observers are
        // set up a second time.
        tasks.parentFragmentManager.beginTransaction().detach(tasks).commitNow()
        tasks.parentFragmentManager.beginTransaction().attach(tasks).commitNow()
        tasks.mCurrentPage = 4
        ViewModelProvider(tasks)[TaskViewModel::class.java].showError.value = true
        // Exactly one decrement, 4 to 3, shows that a single observer reacted to the error.
        assertEquals(3, tasks.mCurrentPage)
    }

    @Test
    fun templateButtonWithoutTemplatesDoesNothing() {
        TestServer.login()
        // T9999 is unknown to the server, so the detail loads no templates and no templateId extra
        // is passed.
        val intent = Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity::class.java).putExtra("id", "T9999")
        val detail = Robolectric.buildActivity(TaskDetailActivity::class.java, intent).setup().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "任务不存在" }
        detail.findViewById<View>(R.id.btn_template)!!.performClick()
        // With no templates loaded, the button starts nothing.
        assertNull(shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun detailShowsTheTaskAndPassesTheChosenTemplate() {
        TestServer.login()
        val detail = detail("T2001", "TP101")
        // Expected values come from the same endpoint, so times and the description are not
        // hard-coded.
        val data = TestServer.post("api/video/taskDetail", mapOf("id" to "T2001")).getAsJsonObject("data")
        val root = detail.window.decorView
        assertEquals("任务详情", root.text(R.id.tv_title))
        assertEquals("春季新品短视频征集", root.text(R.id.tv_title_task))
        // The expectation is formatted with the app's DateUtils, so it follows the same time zone
        // as the screen.
        assertEquals("任务时间：${DateUtils.getDateToString(data["startTime"].asLong, "yyyy-MM-dd HH:mm")}至" +
                DateUtils.getDateToString(data["endTime"].asLong, "yyyy-MM-dd HH:mm"), root.text(R.id.tv_date))
        assertEquals(data["des"].asString, root.text(R.id.tv_desc))
        assertEquals("选择模板", root.text(R.id.btn_template))
        val banner = detail.findViewById<Banner<TemplateAssemble, *>>(R.id.banner)!!
        // realCount is the number of templates in the banner, two for this task.
        assertEquals(2, banner.realCount)
        assertEquals(detail.getColor(R.color.task_indicator), banner.indicatorConfig.normalColor)

        // Moving the pager chooses another template. The intent then carries that template's data,
        // while templateId stays the detail's TP101.
        banner.viewPager2.currentItem = 2
        idle()
        detail.findViewById<View>(R.id.btn_template)!!.performClick()
        val toTemplate = shadowOf(detail).nextStartedActivity
        assertEquals(TemplateActivity::class.java.name, toTemplate.component!!.className)
        assertEquals("节日祝福", toTemplate.getBundleExtra("bundle")!!.getParcelable<TemplateAssemble>("data")!!.name)
        assertEquals("T2001", toTemplate.getStringExtra("taskId"))
        assertEquals("TP101", toTemplate.getStringExtra("templateId"))
    }

    @Test
    fun anEndedTaskShowsEnded() {
        TestServer.login()
        // An ended task relabels the template button and leaves it unselected.
        val button = detail("T2004", "TP103").findViewById<TextView>(R.id.btn_template)!!
        assertEquals("已结束", button.text.toString())
        assertFalse(button.isSelected)
    }

    /** TemplateActivity as the detail of T2002 opens it. */
    private fun template(): TemplateActivity {
        TestServer.login()
        // T2002's template TP102 has three fragments, as the source launch checks later.
        val detail = detail("T2002", "TP102")
        detail.findViewById<View>(R.id.btn_template)!!.performClick()
        return Robolectric.buildActivity(TemplateActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
    }

    private fun TemplateActivity.answer(vararg results: Int) {
        // Cut first shows an explanation toast and requests CAMERA and RECORD_AUDIO.
        findViewById<View>(R.id.btn_cut)!!.performClick()
        idle()
        assertEquals("爱剪需要访问您的相机才能拍摄照片或视频，需要访问您的麦克风才能录音", ShadowToast.getTextOfLatestToast())
        val asked = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(CAMERA, RECORD_AUDIO), asked.requestedPermissions.toList())
        // Draining the started intents leaves later nextStartedActivity checks seeing only the
        // app's own launches.
        while (shadowOf(this).nextStartedActivity != null) Unit // the system's permission dialog
        // Only results equal to GRANTED are granted on the shadow application, e.g. (GRANTED,
        // DENIED) grants CAMERA alone.
        asked.requestedPermissions.zip(results.toList()).filter { it.second == PERMISSION_GRANTED }
            .forEach { shadowOf(application).grantPermissions(it.first) }
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        idle()
    }

    @Test
    fun templatePlaysAndCutOpensSourceOnceCameraAndMicrophoneAreGranted() {
        val template = template()
        assertEquals("门店探店", template.findViewById<TextView>(R.id.tv_title)!!.text.toString())
        assertEquals("门头 + 转场 + 招牌菜，三步拍出探店视频", template.findViewById<TextView>(R.id.tv_desc)!!.text.toString())
        val player = template.findViewById<TemplateVideoView>(R.id.detail_player)!!
        assertEquals(TestServer.server.url() + "media/template_TP102.mp4", player.url)
        // Playback starts asynchronously once the template video loads from TestServer.
        waitFor { player.currentState == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING }

        // With both permissions granted, cut opens SourceActivity with the chosen template and the
        // ids.
        template.answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        val toSource = shadowOf(template).nextStartedActivity
        assertEquals(SourceActivity::class.java.name, toSource.component!!.className)
        val chosen = toSource.getBundleExtra("bundle")!!.getParcelable<TemplateAssemble>("data")!!
        assertEquals("门店探店", chosen.name)
        assertEquals(3, chosen.fragmentList!!.size)
        assertEquals("T2002", toSource.getStringExtra("taskId"))
        assertEquals("TP102", toSource.getStringExtra("templateId"))
    }

    @Test
    fun closingTheTemplateBeforeItPlaysStopsTheLoad() {
        TestServer.login()
        val detail = detail("T2002", "TP102")
        detail.findViewById<View>(R.id.btn_template)!!.performClick()
        val controller = Robolectric.buildActivity(TemplateActivity::class.java, shadowOf(detail).nextStartedActivity).setup()
        val player = controller.get().findViewById<TemplateVideoView>(R.id.detail_player)!!
        // The activity is destroyed right after setup, before the video has played.
        controller.pause().stop().destroy()
        // Loading runs on other threads, so real sleeps accompany the looper time, three seconds
        // in all.
        repeat(30) { idle(); Thread.sleep(100) } // time for the load to end
        // The player must rest in NORMAL, not PLAYING, after a load that ended once the activity
        // was gone.
        assertEquals(StandardGSYVideoPlayer.CURRENT_STATE_NORMAL, player.currentState)
    }

    @Test
    fun cutWithoutTheMicrophoneStaysOnTheTemplate() {
        val template = template()
        // With the microphone denied, the template stays open and a toast points to system
        // settings.
        template.answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        assertNull(shadowOf(template).nextStartedActivity)
        assertEquals("麦克风权限已被永久拒绝，请在系统设置中手动授予", ShadowToast.getTextOfLatestToast())
    }
}
