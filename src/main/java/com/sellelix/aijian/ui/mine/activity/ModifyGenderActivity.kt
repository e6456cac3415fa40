/*
 * Lets the user choose between two gender codes and save the choice. initView reads the starting
 * code from the intent and marks the matching option with the ic_gender icon. Each option row
 * swaps the two icons and updates gender locally. The save button sends that code through the view
 * model, and the modifyInfo observer shows a toast, posts UserInfoChangeEvent and finishes the
 * screen.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.viewmodel.InfoViewModel
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.click

class ModifyGenderActivity : BaseVMActivity<InfoViewModel>() {
    /**
     * Holds 1 or 2, and this value is what gets sent. It is 1 when the intent has no gender extra.
     */
    private var gender = 1
    override fun initView() {
        super.initView()
        setToolbarTitle("编辑性别")
        gender = intent.getIntExtra("gender", 1)
        // Any value other than 1, such as 0 or 3, marks the second option, while gender keeps that
        // value until a row is tapped.
        if (gender == 1) {
            findViewById<ImageView>(R.id.iv_nan).setImageResource(R.drawable.ic_gender)
            findViewById<ImageView>(R.id.iv_nv).setImageResource(R.drawable.ic_gender_un)
        } else {
            findViewById<ImageView>(R.id.iv_nan).setImageResource(R.drawable.ic_gender_un)
            findViewById<ImageView>(R.id.iv_nv).setImageResource(R.drawable.ic_gender)
        }

        // Tapping a row changes only the icons and the field. Nothing is saved until btn_save is
        // pressed.
        click(findViewById<LinearLayout>(R.id.container_nan)) {
            findViewById<ImageView>(R.id.iv_nan).setImageResource(R.drawable.ic_gender)
            findViewById<ImageView>(R.id.iv_nv).setImageResource(R.drawable.ic_gender_un)
            gender = 1
        }

        click(findViewById<LinearLayout>(R.id.container_nv)) {
            findViewById<ImageView>(R.id.iv_nan).setImageResource(R.drawable.ic_gender_un)
            findViewById<ImageView>(R.id.iv_nv).setImageResource(R.drawable.ic_gender)
            gender = 2
        }

        click(findViewById<TextView>(R.id.btn_save)) {
            modify()
        }

        // Any emitted value counts as success.
        mViewModel.modifyInfo.observe(this, Observer {
            showToast("保存成功")
            EventBusUtil.post(UserInfoChangeEvent())
            finish()
        })
    }

    private fun modify() {
        val map = HashMap<String, Any>()
        // Sent as an Int, not as a string.
        map["gender"] = gender
        mViewModel.modifyInfo(map)
    }

    override fun layoutRes(): Int {
        return R.layout.activity_modify_gender
    }

    override fun setStatusBarColor(): Int {
        return R.color.bg_color
    }

    override fun viewModelClass(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    companion object {
        @JvmStatic
        fun start(context: Context, gender: Int?) {
            val starter = Intent(context, ModifyGenderActivity::class.java).putExtra("gender", gender)
            context.startActivity(starter)
        }
    }
}
