/*
 * Makes the user-agreement phrase in the splash consent dialog clickable: a tap opens the
 * agreement page titled 用户协议 in WebViewActivity.
 */
package com.sellelix.aijian

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.sellelix.aijian.ui.WebViewActivity

class UserAgreementSpan(private val activity: SplashActivity) : ClickableSpan() {

    override fun onClick(widget: View) {
        WebViewActivity.start(
            activity,
            "https://files.example/aijian/%E7%88%B1%E5%89%AA%E7%94%A8%E6%88%B7%E5%8D%8F%E8%AE%AE%202.1.html",
            "用户协议"
        )
    }

    override fun updateDrawState(ds: TextPaint) {
        // super applies the link color and underline; the lines below override both.
        super.updateDrawState(ds)
        ds.isUnderlineText = false // 取消下划线
        ds.typeface = Typeface.DEFAULT_BOLD
        ds.color = Color.parseColor("#3F4CF6")

    }

}
