/*
 * Robolectric tests for the mine tab of MainActivity and for DataCenterActivity, run against
 * TestServer. seedVideos uploads one clip to storage with an STS token, then registers videos for
 * the logged-in user and completes all but the last through the upload callback. The first test
 * waits on the tab's header, grid paging, load-more and pull-to-refresh, then follows the tab's
 * links and an event-driven reload. The second test records one play, one share and a platform
 * binding, then checks the data-center figures for each time range.
 */
package com.sellelix.aijian.ui.mine

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.mine.activity.DataCenterActivity
import com.sellelix.aijian.ui.mine.activity.InfoActivity
import com.sellelix.aijian.ui.mine.activity.SettingActivity
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.fragment.MineFragment
import com.sellelix.aijian.ui.mine.viewmodel.DataCenterViewModel
import com.sellelix.aijian.ui.video.activity.VideoViewActivity
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.util.Setting
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MineTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }

        /** For the logged-in user: one clip in storage, [n] completed videos titled prefix0.. and one not completed; the clip's URL. */
        fun seedVideos(n: Int, prefix: String = "v"): String {
            // The STS response supplies the storage base URL, security token and access key id.
            // The object key is seed/<userId>.mp4, so each user gets a separate clip.
            val sts = TestServer.post("api/oss/queryStsToken", emptyMap<String, Any>()).getAsJsonObject("data")
            val url = sts["ossUrl"].asString + "seed/${Setting.userId}.mp4"
            (URL(url).openConnection() as HttpURLConnection).run {
                requestMethod = "PUT"
                doOutput = true
                setRequestProperty("x-oss-security-token", sts["securityToken"].asString)
                setRequestProperty("Authorization", "OSS ${sts["accessKeyId"].asString}:sig")
                outputStream.use { it.write(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray()) }
                check(responseCode == 200)
            }
            // The range 0..n is inclusive, giving n+1 uploads. Only i < n get the callback, so
            // seedVideos(21) leaves 21 completed videos and one not completed.
            for (i in 0..n) {
                val video = mapOf("taskId" to "T2002", "title" to "$prefix$i", "des" to "d", "cover" to url)
                val id = TestServer.post("api/video/uploadVideoGeneral", video)["data"].asString
                if (i < n) TestServer.post("api/video/uploadVideoCallBack", mapOf("id" to id, "generateVideo" to url, "originVideos" to listOf<String>()))
            }
            return url
        }
    }

    /**
     * requireView throws if the fragment tagged "mine" has no view yet, so the tab click must come
     * first.
     */
    private fun openMineTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.rb_mine)!!.performClick()
        return main to (main.supportFragmentManager.findFragmentByTag("mine") as MineFragment).requireView()
    }

    @Test
    fun mineTabShowsUserPagedGridRefreshAndLinks() {
        TestServer.login("17700170001")
        seedVideos(21)
        val (main, view) = openMineTab()
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        val grid = view.findViewById<RecyclerView>(R.id.recyclerView_mine_video)!!
        val videos = (grid.adapter as BaseQuickAdapter<*, *>).data
        // The header counts 21 completed videos (the uncompleted one is left out), while the first
        // page holds only 20 of them.
        waitFor { text(R.id.tv_video_num) == "我的视频（21）" && videos.size == 20 }
        assertEquals("用户0001", text(R.id.tv_name))
        assertEquals("所属部门：内容运营部", text(R.id.tv_work))
        assertEquals(listOf("0", "0", "0"), listOf(text(R.id.tv_fans), text(R.id.tv_like), text(R.id.tv_comment)))
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // load-more checks that the page fills the grid
        // Scrolling to the last item triggers load-more, which brings in the 21st video.
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        waitFor { videos.size == 21 }

        // A video completed meanwhile; pulling down reloads the first page in place of the two loaded ones.
        seedVideos(1, "new")
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        assertTrue(swipe.isEnabled)
        // Setting isRefreshing does not call the refresh listener. The listener is read from the
        // private mListener field and invoked directly, standing in for a real pull gesture.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After refresh the count is 22 and the list is back to a single page of 20, with the
        // newest video first.
        waitFor { text(R.id.tv_video_num) == "我的视频（22）" && !swipe.isRefreshing && videos.size == 20 }
        assertEquals("new0", (videos[0] as VideoListBean).title)

        grid.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(VideoViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.iv_setting)!!.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.container_data_center)!!.performClick()
        assertEquals(DataCenterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        view.findViewById<View>(R.id.iv_head)!!.performClick()
        val toInfo = shadowOf(main).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, toInfo.component!!.className)
        // The head click passes the current profile to InfoActivity as a UserInfoBean extra named
        // "userInfo".
        assertEquals("用户0001", toInfo.getParcelableExtra<UserInfoBean>("userInfo")!!.username)

        // The name is changed on the server only; the fragment shows it after the
        // UserInfoChangeEvent is posted.
        TestServer.post("api/user/edit", mapOf("username" to "小爱"))
        EventBus.getDefault().post(UserInfoChangeEvent())
        waitFor { text(R.id.tv_name) == "小爱" }
    }

    @Test
    fun dataCenterFiguresFollowTheChosenRange() {
        TestServer.login("17700170003")
        val url = seedVideos(1)
        URL(url).openStream().use { it.readBytes() } // one play
        TestServer.post("api/user/authBind", mapOf("platform" to 1, "code" to "c1"))
        // Takes the first completed video (status 1) to create a share for.
        val id = TestServer.post("api/video/videoPageList", mapOf("status" to 1))["data"].asJsonArray[0].asJsonObject["id"].asString
        TestServer.post("api/user/getShareId", mapOf("id" to id)) // one share

        val dc = Robolectric.buildActivity(DataCenterActivity::class.java).setup().get()
        // A non-null dataCenterBean means the initial load has finished before any range is
        // clicked.
        waitFor { ViewModelProvider(dc)[DataCenterViewModel::class.java].dataCenterBean.value != null } // yesterday's
        // Indexes 0, 1 and 2 are the zuotian, qitian and sanshi range buttons.
        val ranges = listOf(R.id.zuotian, R.id.qitian, R.id.sanshi).map { dc.findViewById<TextView>(it)!! }
        fun figures() = listOf(R.id.tv_play, R.id.tv_like, R.id.tv_increaseFans, R.id.tv_share, R.id.tv_comment)
            .joinToString(",") { dc.findViewById<TextView>(it)!!.text }
        // Figures read as play,like,fans,share,comment. Ranges 1 and 2 show the one play and one
        // share, and range 0 shows none. Starting with range 1 makes the first click change the
        // figures from the initial load.
        for ((range, expected) in listOf(1 to "1,0,0,1,0", 0 to "0,0,0,0,0", 2 to "1,0,0,1,0")) {
            ranges[range].performClick()
            waitFor { figures() == expected }
            // After each click, only the clicked range button is selected.
            assertEquals(listOf(0, 1, 2).map { it == range }, ranges.map { it.isSelected })
        }
    }
}
