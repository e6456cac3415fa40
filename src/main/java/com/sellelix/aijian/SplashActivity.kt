/*
 * Chooses what follows the splash screen. On first launch it shows a consent dialog that can't be
 * dismissed from outside, with clickable agreement and policy links. Otherwise it waits two
 * seconds and opens login. Accepting clears the first-launch flag and opens login; declining ends
 * the process.
 */
package com.sellelix.aijian

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.CustomDialog
import com.mq.kiddo.common.dialog.ViewConvertListener
import com.mq.kiddo.common.dialog.ViewHolder
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.util.Setting

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.system.exitProcess

class SplashActivity : BaseVMActivity<BaseViewModel>() {

    override fun isTransparentBar(): Boolean = true

    override fun layoutRes(): Int = R.layout.activity_splash

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initData() {
        super.initData()
        // The flag is cleared only on accept, so declining or killing the app brings the dialog
        // back on the next launch.
        if (Setting.isFirst) {
            CustomDialog.init().setLayoutId(R.layout.dialog_first_xieyi).setConvertListener(object : ViewConvertListener {
                override fun convertView(holder: ViewHolder?, dialog: BaseDialog?) {
                    val contentTv = holder?.getView<TextView>(R.id.tv_content)
                    holder?.setOnClickListener(R.id.btn_no) {
                        // Ends the whole process, not just this activity.
                        exitProcess(0)
                    }
                    holder?.setOnClickListener(R.id.btn_ok) {
                        Setting.isFirst = false
                        LoginActivity.start(this@SplashActivity)
                        finish()
                    }
                    val ss = SpannableString("我们非常重视您的个人信息和隐私保护,并严格遵守相关的法律规定。请您仔细阅读《用户协议》和《隐私政策》所有条款后再继续使用。如果您继续使用我们的服务，表示您已经充分阅读和理解协议的全部内容。")
                    val userAgreementSpan = UserAgreementSpan(this@SplashActivity)
                    val privacyPolicySpan = PrivacyPolicySpan(this@SplashActivity)
                    // Spans cover 《用户协议》 and 《隐私政策》 in the text above
                    ss.setSpan(userAgreementSpan, 37, 43, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ss.setSpan(privacyPolicySpan, 44, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // LinkMovementMethod is needed for the ClickableSpans to receive taps. The
                    // white highlight keeps the tap flash from showing behind the links.
                    contentTv?.highlightColor = Color.WHITE
                    contentTv?.movementMethod = LinkMovementMethod.getInstance()
                    contentTv?.text = ss
                }
            }).setOutCancel(false).show(supportFragmentManager)
        } else {
            start()
        }
    }

    private fun start() {
        // Runs in lifecycleScope, so leaving the splash screen within the two seconds cancels the
        // navigation.
        lifecycleScope.launch {
            delay(2000L)
            finish()
            LoginActivity.start(this@SplashActivity)
        }
    }
}
