package com.sellelix.aijian

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.mq.kiddo.common.api.ApiException
import com.mq.kiddo.common.dialog.ProgressDialogFragment
import com.mq.kiddo.common.manage.ActivityManager
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.ui.mine.activity.DataCenterActivity
import com.sellelix.aijian.ui.task.activity.TemplateActivity
import com.sellelix.aijian.util.Setting
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ErrorsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }

    @After
    fun pointBackAtTheServer() {
        System.setProperty("aijian.server", TestServer.server.url())
    }

    /** Sends a code from the login screen with the app pointed at [url]. */
    private fun sendCodeTo(url: String) {
        System.setProperty("aijian.server", url)
        RetrofitHelper.init()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.iv_agree_rules)!!.performClick()
        login.findViewById<EditText>(R.id.et_phone)!!.setText("13800000002")
        login.findViewById<View>(R.id.btn_get)!!.performClick()
    }

    @Test
    fun networkFailureToastsItsString() {
        val closedPort = ServerSocket(0).use { it.localPort }
        sendCodeTo("http://127.0.0.1:$closedPort/")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("网络请求失败，请检查网络后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unparsableAnswerToastsTheParseError() {
        val garbage = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("[]".toByteArray()) } }
            start()
        }
        try {
            sendCodeTo("http://127.0.0.1:${garbage.address.port}/")
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("数据解析错误", ShadowToast.getTextOfLatestToast())
        } finally {
            garbage.stop(0)
        }
    }

    @Test
    fun expiredSessionClearsItAndOpensLogin() {
        TestServer.login()
        TestServer.server.expireSessions()
        val screen = Robolectric.buildActivity(DataCenterActivity::class.java).setup().get()
        waitFor { Setting.token.isEmpty() }
        assertEquals("", Setting.userId)
        assertEquals("", Setting.mobile)
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun expiredSessionWithNoScreenOpenOnlyClearsIt() {
        TestServer.login()
        ActivityManager.getInstance().removeAllActivity()
        BaseViewModel().onError(ApiException(987654322, "登录已过期，请重新登录"), true)
        assertEquals("", Setting.token)
    }

    @Test
    fun progressDialogDismissedBeforeItShowsIsGone() {
        TestServer.login()
        val screen = Robolectric.buildActivity(DataCenterActivity::class.java).setup().get()
        screen.showProgressDialog(null)
        screen.dismissProgressDialog()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.supportFragmentManager.fragments.none { it is ProgressDialogFragment })
    }

    @Test
    fun deniedPermissionIsNamed() {
        val template = Robolectric.buildActivity(TemplateActivity::class.java).setup().get()
        template.findViewById<View>(R.id.btn_cut)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(template).lastRequestedPermission
        assertEquals(listOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO"), asked.requestedPermissions.toList())

        template.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        )
        shadowOf(Looper.getMainLooper()).idle()

        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast, toast.contains("相机权限") && !toast.contains("麦克风权限"))
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(template).nextStartedActivity.action)
        assertEquals(null, shadowOf(template).nextStartedActivity)
    }
}
