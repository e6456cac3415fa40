/*
 * Builds the settings screen, where each row either opens another screen or web page or acts in
 * place. The cache row shows the size measured when the view is created and clears the cache in
 * the background. Logout is confirmed in a dialog whose OK button calls the view model. Its result
 * arrives through the logoutResult observer, which closes all activities, blanks the stored login
 * fields and opens the login screen.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.CustomDialog
import com.mq.kiddo.common.dialog.ViewConvertListener
import com.mq.kiddo.common.dialog.ViewHolder
import com.mq.kiddo.common.manage.ActivityManager
import com.mq.kiddo.common.shape.ShapeTextView
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.WebViewActivity
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.ui.mine.viewmodel.SettingViewModel
import com.sellelix.aijian.util.CacheDataManager
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.click
import com.sellelix.aijian.util.clickWithTrigger
import com.sellelix.aijian.widget.SettingItemLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingActivity : BaseVMActivity<SettingViewModel>() {

    companion object {
        /**
         * Both policy pages open in WebViewActivity, each with its own title.
         */
        private const val yinsi_url = "https://docs.sample-host.example/policy/privacy.html"
        private const val user_url = "https://docs.sample-host.example/policy/agreement.html"

        @JvmStatic
        fun start(context: Context) {
            Intent(context, SettingActivity::class.java).run {
                context.startActivity(this)
            }
        }
    }

    override fun layoutRes() = R.layout.activity_setting
    override fun setStatusBarColor() = R.color.bg_color

    override fun initView() {
        super.initView()
        setToolbarTitle("设置")
        // Measured only once here; it is not measured again after clearing.
        val cacheSize: String = CacheDataManager.getTotalCacheSize(this)
        findViewById<SettingItemLayout>(R.id.cache).setTipContent(cacheSize)
        findViewById<SettingItemLayout>(R.id.cache).click {
            showProgressDialog(R.string.cache_loading)
            // Runs on the IO dispatcher and waits 1500 ms before clearing, so the progress dialog
            // is shown for at least 1.5 s.
            lifecycleScope.launch(Dispatchers.IO) {
                delay(1500)
                CacheDataManager.clearAllCache(this@SettingActivity)
                // Views may only be changed on the main thread, so the updates switch back to
                // Main.
                withContext(Dispatchers.Main) {
                    // Set to a fixed "0B" rather than measuring the cache again.
                    findViewById<SettingItemLayout>(R.id.cache).setTipContent("0B")
                    // Posting queues the dismissal on the row's message queue, so it runs after
                    // the label update.
                    findViewById<SettingItemLayout>(R.id.cache).post { dismissProgressDialog() }
                }
            }
        }
        findViewById<SettingItemLayout>(R.id.container_account).click {
            AccountActivity.start(this)
        }
        findViewById<ShapeTextView>(R.id.tv_logout).click {
            logoutDialog()
        }
        findViewById<SettingItemLayout>(R.id.platform_manage).click {
            PlatformManageActivity.start(this)
        }
        findViewById<SettingItemLayout>(R.id.container_yinsi).click {
            WebViewActivity.start(this, yinsi_url, "隐私政策")
        }
        findViewById<SettingItemLayout>(R.id.container_user).click {
            WebViewActivity.start(this, user_url, "用户协议")
        }


        findViewById<SettingItemLayout>(R.id.container_about).clickWithTrigger {
            AboutUsActivity.start(this)
        }

        mViewModel.logoutResult.observe(this) {
            // Order matters: the open activities are cleared first, the login fields are blanked
            // next, and LoginActivity is started last.
            ActivityManager.getInstance().removeAllActivity()
            // 清除登录信息
            Setting.token = ""
            Setting.userId = ""
            Setting.mobile = ""
            Setting.userName = ""
            Setting.headUrl = ""
            LoginActivity.start(this)
        }
    }

    /**
     * Cancel only closes the dialog, while OK asks the view model to log out and then closes it;
     * the logout result is handled later by the logoutResult observer.
     */
    private fun logoutDialog() {
        CustomDialog.init()
            .setLayoutId(R.layout.dialog_logout)
            .setConvertListener(object : ViewConvertListener {
                override fun convertView(holder: ViewHolder?, dialog: BaseDialog?) {
                    holder?.setOnClickListener(R.id.btn_cancel) {
                        dialog?.dismiss()
                    }
                    holder?.setOnClickListener(R.id.btn_ok) {
                        logout()
                        dialog?.dismiss()
                    }
                }
            })
            .show(supportFragmentManager)
    }

    /**
     * Delegates to the view model, and completion is reported through logoutResult.
     */
    private fun logout() {
        mViewModel.logout()
    }

    override fun viewModelClass() = SettingViewModel::class.java

}
