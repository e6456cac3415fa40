/*
 * Robolectric tests for the settings area, run against TestServer. The first test seeds both cache
 * directories and checks the size shown and its clearing. It then checks the rows that open
 * agreements, platform management, account and about, account cancellation, and logout, which
 * clears the saved session and leaves the old token rejected by the server. The second test binds
 * and unbinds Douyin from platform management; binding goes through DouYinEntryActivity and
 * unbinding needs a confirm dialog.
 */
package com.sellelix.aijian.ui.mine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mq.kiddo.common.dialog.ProgressDialogFragment
import com.sellelix.aijian.DouYinEntryActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.ui.mine.activity.AboutUsActivity
import com.sellelix.aijian.ui.mine.activity.AccountActivity
import com.sellelix.aijian.ui.mine.activity.PlatformManageActivity
import com.sellelix.aijian.ui.mine.activity.SettingActivity
import com.sellelix.aijian.util.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun cacheAccountAgreementsAboutAndLogout() {
        TestServer.login("17700170021")
        // Kept so the old session can be tried again after logout.
        val token = Setting.token
        val app = RuntimeEnvironment.getApplication()
        val caches = listOf(app.cacheDir, app.externalCacheDir!!)
        // Empties both cache directories so the shown size counts only files this test writes.
        caches.forEach { it.listFiles()!!.forEach { f -> f.deleteRecursively() } }
        File(caches[0], "a.tmp").writeBytes(ByteArray(1024))
        // 1024 + 512 = 1536 bytes, shown as 1.5KB; the second file lies in a subdirectory of the
        // external cache, so the size counts nested files in both directories.
        File(caches[1], "clips/b.ts").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(512))
        val live = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val tip = live.findViewById<View>(R.id.cache)!!.findViewById<TextView>(R.id.tv_setting_tip)!!
        assertEquals("1.5KB", tip.text.toString())
        live.findViewById<View>(R.id.cache)!!.performClick()
        // Clearing shows a ProgressDialogFragment; the test waits until the size reads 0B and that
        // fragment is gone.
        waitFor { tip.text == "0B" && live.supportFragmentManager.fragments.none { it is ProgressDialogFragment } }
        // No entries remain in either directory, the clips subdirectory included.
        assertEquals(0, caches.sumOf { it.list()!!.size })

        // Clicks a row and returns the intent it started.
        fun open(id: Int): Intent {
            live.findViewById<View>(id)!!.performClick()
            return shadowOf(live).nextStartedActivity
        }
        // Both agreement rows start screens told apart only by their "title" extra.
        assertEquals(listOf("隐私政策", "用户协议"), listOf(R.id.container_yinsi, R.id.container_user).map { open(it).getStringExtra("title") })
        assertEquals(PlatformManageActivity::class.java.name, open(R.id.platform_manage).component!!.className)

        val account = Robolectric.buildActivity(AccountActivity::class.java, open(R.id.container_account)).setup().get()
        // The phone number is shown with a +86 prefix.
        assertEquals("+86 17700170021", account.findViewById<TextView>(R.id.tv_phone)!!.text.toString())
        assertEquals(Setting.userId, account.findViewById<TextView>(R.id.tv_id)!!.text.toString())
        account.findViewById<View>(R.id.container_zhuxiao)!!.performClick()
        idle()
        // The cancellation request goes through a confirm dialog; confirming shows the 7-14
        // working day toast and dismisses the dialog.
        val confirm = ShadowDialog.getLatestDialog()!!
        confirm.findViewById<View>(R.id.common_btn_confirm)!!.performClick()
        idle()
        assertEquals("已经提交注销申请，客服会在7-14个工作日内为您处理", ShadowToast.getTextOfLatestToast())
        assertFalse(confirm.isShowing)

        val about = Robolectric.buildActivity(AboutUsActivity::class.java, open(R.id.container_about)).setup().get()
        // The version label is 爱剪 followed by the version name.
        assertEquals("爱剪1.0.0", about.findViewById<TextView>(R.id.tv_version)!!.text.toString())
        about.findViewById<View>(R.id.ll_user)!!.performClick()
        assertEquals("用户协议", shadowOf(about).nextStartedActivity.getStringExtra("title"))

        live.findViewById<View>(R.id.tv_logout)!!.performClick()
        idle()
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.btn_ok)!!.performClick()
        // Logout clears token, userId and mobile, starts LoginActivity and finishes both
        // SettingActivity and the AccountActivity still open from earlier.
        waitFor { Setting.token.isEmpty() }
        assertEquals("" to "", Setting.userId to Setting.mobile)
        assertEquals(LoginActivity::class.java.name, shadowOf(live).nextStartedActivity.component!!.className)
        assertTrue(live.isFinishing && account.isFinishing)
        Setting.token = token // the old session is over on the server too
        // The restored token gets a response with code 987654322 from user info.
        assertEquals(987654322L, TestServer.post("api/user/info", emptyMap<String, Any>())["code"].asLong)
    }

    @Test
    fun douyinBindsThroughItsEntryAndUnbindsAfterConfirm() {
        TestServer.login("17700170022")
        val manage = Robolectric.buildActivity(PlatformManageActivity::class.java).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.recyclerView)!!
        fun button() = list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<Button>(R.id.btn_bind)
        // Waits until the first row is bound to the list and shows the unbound label.
        waitFor { button()?.text == "授权绑定" }
        assertEquals(1, list.adapter!!.itemCount)

        button()!!.performClick()
        val entry = shadowOf(manage).nextStartedActivity
        assertEquals(DouYinEntryActivity::class.java.name, entry.component!!.className)
        // Building DouYinEntryActivity from the started intent finishes it during create, and the
        // binding completes after that.
        assertTrue(Robolectric.buildActivity(DouYinEntryActivity::class.java, entry).create().get().isFinishing)
        waitFor { button()?.text == "解除绑定" }
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast())
        // The server's platform list confirms the binding, not just the button label.
        val platforms = TestServer.post("api/user/platforms", emptyMap<String, Any>())["data"].asJsonArray
        assertTrue(platforms[0].asJsonObject["isBind"].asBoolean)

        button()!!.performClick()
        idle()
        // Unbinding happens only after the confirm button in the dialog is pressed.
        ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.common_btn_confirm)!!.performClick()
        waitFor { button()?.text == "授权绑定" }
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast())
    }
}
