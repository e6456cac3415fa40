/*
 * Shows the publishing platforms in a list whose row button either starts Douyin authorization or
 * asks to remove an existing binding. Binding is split in two: bindDouyin only launches the SDK
 * authorize flow, and the auth code comes back later as a DouyinEvent, which onEvent forwards to
 * the view model's authBind. Unbinding goes through a confirm dialog before calling unBind. Both
 * results come back through LiveData observers that toast and call refresh, so the list reloads
 * and each row's button reflects the new isBind state.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.ConfirmDialog
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.DouyinEvent
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseListVMActivity
import com.sellelix.aijian.ui.mine.bean.PlatformBean
import com.sellelix.aijian.ui.mine.viewmodel.PlatformManageViewModel
import com.sellelix.aijian.util.click
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @Description 发布平台管理
 */
class PlatformManageActivity:
    BaseListVMActivity<PlatformBean, PlatformManageViewModel>() {

    /**
     * Kept as a field so the dialog's own confirm listener can dismiss it.
     */
    private var unBindDialog: BaseDialog? = null

    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, PlatformManageActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun loadData() {
        mViewModel.getList()
    }

    override fun initView() {
        super.initView()
        setToolbarTitle("发布平台管理")
        mViewModel.list.observe(this) { loadSuccess(it) }
        mViewModel.authBind.observe(this) {
            showToast("绑定成功")
            refresh()
        }
        mViewModel.unBind.observe(this) {
            showToast("解绑成功")
            refresh()
        }
    }

    /**
     * A null bean counts as unbound, so its row shows the authorize style and a click starts
     * binding.
     */
    override fun convertView(baseViewHolder: BaseViewHolder, t: PlatformBean?) {
        val btnBind = baseViewHolder.getView<Button>(R.id.btn_bind)
        val isBind = t?.isBind ?: false
        if (isBind) {
            btnBind.text = "解除绑定"
            btnBind.setTextColor(Color.parseColor("#131313"))
            btnBind.setBackgroundResource(R.drawable.shape_bind_no)
        } else {
            btnBind.text = "授权绑定"
            btnBind.setTextColor(Color.parseColor("#ffffff"))
            btnBind.setBackgroundResource(R.drawable.common_button_select)
        }
        btnBind.click {
            // isBind is read again when the button is clicked rather than captured once, using the
            // bean bound to this row.
            if (t?.isBind == true) unBindDouyin() else bindDouyin()
        }
    }

    /**
     * 解绑抖音
     */
    fun unBindDouyin() {
        // The field receives the value returned by show, and the confirm listener reads it only
        // when clicked, which is after that assignment.
        unBindDialog = ConfirmDialog.newInstance()
            .setMsg("确定要解除抖音平台的授权绑定吗？")
            .setOnConfirmClickListener {
                mViewModel.unBind(mutableMapOf<String, Any>().apply {
                    // Sends the same platform value, 1, that onEvent sends when binding.
                    put("platform", 1)
                })
                unBindDialog?.dismiss()
            }
            .show(supportFragmentManager)
    }

    /**
     * 绑定抖音
     */
    fun bindDouyin() {
        val douYinOpenApi = DouYinOpenApiFactory.create(this)
        val request = Authorization.Request().apply {
            callerLocalEntry = "com.sellelix.aijian.DouYinEntryActivity"
            scope = "user_info,trial.whitelist,data.external.item"
        }
        // Only starts authorization; nothing is returned here, and the code reaches this screen
        // through onEvent.
        douYinOpenApi.authorize(request)
    }

    /**
     * Runs on the main thread, so the view model call and the observers it triggers stay on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(douyinEvent: DouyinEvent) {
        mViewModel.authBind(mutableMapOf<String, Any>().apply {
            put("platform", 1)
            put("code", douyinEvent.authCode)
        })
    }

    override fun viewModelClass()= PlatformManageViewModel::class.java

    override fun setLayoutId()= R.layout.activity_platform_manage

    override fun setItemLayoutId()= R.layout.item_platform_manage

    override fun setLoadEndMoreGone(): Boolean = true

    override fun setStatusBarColor()= R.color.bg_color
}
