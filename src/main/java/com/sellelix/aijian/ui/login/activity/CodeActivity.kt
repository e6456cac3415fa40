/*
 * Second step of phone login. It takes the mobile number from the Intent, runs a 60-second resend
 * countdown, and submits a login once the code box reports a complete code. The view model's
 * sendCode and login feed three LiveData streams observed here: codeResult restarts the countdown,
 * loginResult stores the session in Setting and opens MainActivity, and loginError only hides the
 * spinner. The retry label's selected state serves as the resend-allowed flag: the timer's
 * onFinish sets it, and each countdown start clears it.
 */
package com.sellelix.aijian.ui.login.activity

import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.mq.kiddo.common.ext.showToast
import com.mq.kiddo.common.manage.ActivityManager
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.login.viewmodel.CodeViewModel
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.SoftInputUtil
import com.sellelix.aijian.util.click
import com.sellelix.aijian.widget.code.VerificationAction
import com.sellelix.aijian.widget.code.VerificationCodeEditText

class CodeActivity : BaseVMActivity<CodeViewModel>() {
    /**
     * Filled from the "mobile" extra in initView, used in both request maps and saved to Setting
     * after login; it is empty when the extra is missing.
     */
    private var mobile: String = ""
    /**
     * Kept so onDestroy can cancel the running countdown.
     */
    private var mTimer: CountDownTimer? = null

    override fun layoutRes(): Int {
        return R.layout.activity_code
    }

    override fun viewModelClass(): Class<CodeViewModel> {
        return CodeViewModel::class.java
    }

    override fun initView() {
        super.initView()
        mobile = intent.getStringExtra("mobile") ?: ""
        findViewById<TextView>(R.id.tv_phone).text = "验证码已发送至+86 $mobile"
        startCountDown()
        click(findViewById<ImageView>(R.id.iv_back)) { finish() }
        findViewById<VerificationCodeEditText>(R.id.vc_text).setOnVerificationCodeChangedListener(object : VerificationAction.OnVerificationCodeChangedListener {
            override fun onVerCodeChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Sends username, verifyCode and loginType 1. The spinner stays visible until either
            // loginResult or loginError hides it.
            override fun onInputCompleted(s: CharSequence) {
                mViewModel.login(mutableMapOf<String, Any>().apply {
                    put("username", mobile)
                    put("verifyCode", s.toString())
                    put("loginType", 1)
                })
                findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE

            }

        })
        click(findViewById<TextView>(R.id.tv_retry)) {
            // isSelected becomes true only in onFinish, so taps during a countdown do nothing.
            // Because of this, the previous timer has always finished before startCountDown
            // replaces mTimer.
            if (findViewById<TextView>(R.id.tv_retry).isSelected) {
                mViewModel.sendCode(mutableMapOf<String, Any>().apply {
                    put("mobile", mobile)
                    put("operatorType", 2)
                })
                findViewById<VerificationCodeEditText>(R.id.vc_text).setText("")
            }
        }
        // Only a true result restarts the countdown. On false the label stays selected, so the
        // user can tap retry again.
        mViewModel.codeResult.observe(this) {
            if (it) {
                showToast("发送成功")
                startCountDown()
            }
        }

        mViewModel.loginResult.observe(this) {
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
            // A null result stores empty token, id and name, while mobile always comes from this
            // screen.
            Setting.token = it?.accessToken ?: ""
            Setting.userId = it?.userId ?: ""
            Setting.mobile = mobile
            Setting.userName = it?.username ?: ""
            showToast("登录成功！")
            SoftInputUtil.hideSoftInput(findViewById<VerificationCodeEditText>(R.id.vc_text))
            ActivityManager.getInstance().removeAllActivity()
            startActivity(Intent(this, MainActivity::class.java))
        }
        mViewModel.loginError.observe(this) {
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        }
    }

    private fun startCountDown() {
        findViewById<TextView>(R.id.tv_retry).isSelected = false
        // The countdown runs 60,000 ms with a tick every 1,000 ms. Integer division truncates, so
        // 59,400 ms left shows "59s".
        mTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_retry).text = "${millisUntilFinished / 1000}s后可重新获取"
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tv_retry).text = "重新获取验证码"
                findViewById<TextView>(R.id.tv_retry).isSelected = true
            }
        }
        mTimer?.start()
    }

    override fun isTransparentBar(): Boolean {
        return true
    }

    /**
     * Cancelling the timer stops onTick and onFinish from touching this activity's views after it
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }
    }
}
