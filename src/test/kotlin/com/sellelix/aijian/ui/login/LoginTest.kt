package com.sellelix.aijian.ui.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.login.activity.CodeActivity
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.widget.code.VerificationCodeEditText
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }

    private val mobile = "13912345678"

    @Test
    fun phoneAgreementAndCodeLogIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phone = login.findViewById<EditText>(R.id.et_phone)!!
        val get = login.findViewById<View>(R.id.btn_get)!!
        phone.setText(mobile.dropLast(1))
        get.performClick()
        assertFalse(get.isSelected)
        assertNull(ShadowDialog.getLatestDialog())

        phone.setText(mobile)
        assertTrue(get.isSelected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        get.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val agree = ShadowDialog.getLatestDialog()!!
        agree.findViewById<View>(R.id.btn_ok)!!.performClick()
        assertTrue(login.findViewById<View>(R.id.iv_agree_rules)!!.isSelected)
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val toCode = shadowOf(login).nextStartedActivity
        assertEquals(CodeActivity::class.java.name, toCode.component!!.className)
        assertEquals(mobile, toCode.getStringExtra("mobile"))
        val firstCode = TestServer.server.lastCode(mobile)

        val code = Robolectric.buildActivity(CodeActivity::class.java, toCode).setup().get()
        val retry = code.findViewById<TextView>(R.id.tv_retry)!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(retry.text.matches(Regex("5\\ds后可重新获取")))
        retry.performClick()
        assertEquals(firstCode, TestServer.server.lastCode(mobile))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新获取验证码", retry.text.toString())
        retry.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" }
        assertFalse(retry.isSelected)

        code.findViewById<VerificationCodeEditText>(R.id.vc_text)!!.setText(TestServer.server.lastCode(mobile))
        waitFor { Setting.token.isNotEmpty() }
        assertEquals(mobile, Setting.mobile)
        assertTrue(Setting.userId.isNotEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(code).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeStaysOnTheCodeScreen() {
        TestServer.post("api/user/sendCode", mapOf("mobile" to mobile, "operatorType" to 2))
        val intent = Intent(RuntimeEnvironment.getApplication(), CodeActivity::class.java).putExtra("mobile", mobile)
        val code = Robolectric.buildActivity(CodeActivity::class.java, intent).setup().get()
        val wrong = (TestServer.server.lastCode(mobile).toInt() + 1) % 1_000_000
        code.findViewById<VerificationCodeEditText>(R.id.vc_text)!!.setText("%06d".format(wrong))
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertEquals(View.GONE, code.findViewById<View>(R.id.loading)!!.visibility)
        assertEquals("", Setting.token)
        assertNull(shadowOf(code).nextStartedActivity)
    }

    @Test
    fun storedSessionSkipsLogin() {
        Setting.token = "stored"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }
}
