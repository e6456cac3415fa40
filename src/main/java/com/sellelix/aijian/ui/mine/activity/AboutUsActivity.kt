/*
 * Shows an about page. It sets dark status bar icons, offsets the toolbar by the status bar height
 * and prints the app name with its version. Tapping the privacy policy or user agreement row opens
 * that page in WebViewActivity. Other screens open this page through the static start helper.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import com.gyf.immersionbar.ImmersionBar
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.WebViewActivity
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.clickWithTrigger
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseVMActivity<BaseViewModel>() {
    override fun viewModelClass() = BaseViewModel::class.java

    override fun layoutRes() = R.layout.activity_about_us

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, AboutUsActivity::class.java))
        }
    }

    override fun initBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        // The top margin is set to the status bar height so the toolbar sits below the status bar
        // instead of under it. The params are assigned back to the toolbar so the change takes
        // effect.
        val statusBarHeight: Int = ImmersionBar.getStatusBarHeight(this)
        val params = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = statusBarHeight
        toolbar.layoutParams = params
        tv_version.text = "爱剪${AppUtils.getAppVersionName(this)}"
        ll_private.clickWithTrigger {
            WebViewActivity.start(
                this,
                "https://oss.example/docs/privacy-policy.html",
                "隐私政策"
            )
        }
        ll_user.clickWithTrigger {
            WebViewActivity.start(
                this,
                "https://oss.example/docs/user-agreement.html",
                "用户协议"
            )
        }
    }

}
