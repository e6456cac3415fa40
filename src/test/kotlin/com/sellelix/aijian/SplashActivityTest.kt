package com.sellelix.aijian

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.sellelix.aijian.ui.WebViewActivity
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.util.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun firstRunDialog() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().let {
        shadowOf(Looper.getMainLooper()).idle()
        it to ShadowDialog.getLatestDialog()!!
    }

    @Test
    fun firstRunAgreementAcceptedOpensLogin() {
        assertTrue(Setting.isFirst)
        val (activity, dialog) = firstRunDialog()
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()

        assertFalse(Setting.isFirst)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val (activity, dialog) = firstRunDialog()
        val content = dialog.findViewById<TextView>(R.id.tv_content)!!
        val spans = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val titles = spans.map { span ->
            span.onClick(content)
            shadowOf(activity).nextStartedActivity.getStringExtra("title")
        }
        assertEquals(listOf("用户协议", "隐私政策"), titles)
        assertEquals("《用户协议》", (content.text as Spanned).let { it.substring(it.getSpanStart(spans[0]), it.getSpanEnd(spans[0])) })
        assertTrue(Setting.isFirst)
    }

    @Test
    fun declineExitsAndKeepsTheFirstRunFlag() {
        val (_, dialog) = firstRunDialog()
        val exits = mutableListOf<Int>()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit")
            }
        })
        try {
            runCatching { dialog.findViewById<View>(R.id.btn_no)!!.performClick() }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(listOf(0), exits)
        assertTrue(Setting.isFirst)
    }

    @Test
    fun laterRunsOpenLoginAfterTwoSeconds() {
        Setting.isFirst = false
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewerLoadsTheUrlAndShowsTheTitle() {
        val url = "https://files.example/aijian/agreement.html"
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", url).putExtra("title", "用户协议")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        shadowOf(webView).webChromeClient!!.onReceivedTitle(webView, "page")

        assertEquals("用户协议", activity.findViewById<TextView>(R.id.tv_title)!!.text.toString())
    }
}
