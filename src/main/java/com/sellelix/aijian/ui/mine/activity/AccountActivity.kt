/*
 * Shows the account and security page with the saved phone number, prefixed with +86, and the user
 * id from Setting. It asks for confirmation before account cancellation, and confirming shows a
 * notice toast and closes the dialog.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.ConfirmDialog
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.click
import kotlinx.android.synthetic.main.activity_account.*

class AccountActivity : BaseVMActivity<BaseViewModel>() {
    override fun viewModelClass() = BaseViewModel::class.java

    override fun layoutRes() = R.layout.activity_account

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }

    override fun setStatusBarColor() = R.color.bg_color

    override fun initView() {
        super.initView()
        setToolbarTitle("账号与安全")
        tv_phone.text = "+86 " + Setting.mobile
        tv_id.text = Setting.userId
        container_zhuxiao.click {
            // The result of the chain is stored in dialog so the confirm listener can dismiss it.
            // The listener runs only after a click, and by then the field has been set.
            dialog = ConfirmDialog.newInstance()
                .setMsg("确认要注销账号吗？注销后将不可恢复")
                .setOnConfirmClickListener {
                    showToast("已经提交注销申请，客服会在7-14个工作日内为您处理")
                    dialog.dismiss()
                }.show(supportFragmentManager)
        }
    }

    private lateinit var dialog: BaseDialog
}
