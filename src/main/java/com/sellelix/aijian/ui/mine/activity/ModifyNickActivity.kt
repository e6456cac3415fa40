/*
 * Edits the user's nickname with a live character counter and a clear button. initView fills the
 * field from the intent and shows the starting length. A TextWatcher keeps the counter and the
 * clear icon in step with the text. Saving rejects blank input, trims the text and sends it
 * through the view model. The modifyInfo observer then shows a toast, posts UserInfoChangeEvent
 * and closes the screen.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.viewmodel.InfoViewModel
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.click

class ModifyNickActivity : BaseVMActivity<InfoViewModel>() {
    override fun initView() {
        super.initView()
        setToolbarTitle("编辑昵称")
        val name = intent.getStringExtra("username") ?: ""
        findViewById<EditText>(R.id.edit_nick).setText(name)
        // The 16 is only displayed here, and nothing in this code enforces it.
        findViewById<TextView>(R.id.tv_num).text = "${name.length}/16"
        // The listener is added after setText, so the starting name does not trigger it. The clear
        // icon's first visibility comes from the layout.
        findViewById<EditText>(R.id.edit_nick).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // A null s does not equal 0, so it leaves the icon visible.
                if (s?.length == 0) {
                    findViewById<ImageView>(R.id.iv_clear).visibility = View.INVISIBLE
                } else {
                    findViewById<ImageView>(R.id.iv_clear).visibility = View.VISIBLE
                }
                findViewById<TextView>(R.id.tv_num).text = "${s?.length ?: 0}/16"
            }
        })
        // Clearing the text fires afterTextChanged, which hides the icon and resets the counter to
        // 0/16.
        click(findViewById<ImageView>(R.id.iv_clear)) {
            findViewById<EditText>(R.id.edit_nick).setText("")
        }

        click(findViewById<TextView>(R.id.btn_save)) {
            // Input that is only spaces is rejected here. Other input is trimmed before sending,
            // although the counter counts the untrimmed characters, so "  ab" shows 4/16 but saves
            // "ab".
            if (findViewById<EditText>(R.id.edit_nick).text.isBlank()) {
                showToast("请输入昵称")
                return@click
            }
            val map = HashMap<String, Any>()
            map["username"] = findViewById<EditText>(R.id.edit_nick).text.toString().trim()
            mViewModel.modifyInfo(map)
        }

        // Any value the view model emits is treated as a successful save.
        mViewModel.modifyInfo.observe(this, Observer {
            showToast("保存成功")
            EventBusUtil.post(UserInfoChangeEvent())
            finish()
        })
    }

    override fun layoutRes(): Int {
        return R.layout.activity_modify_nick
    }

    override fun setStatusBarColor(): Int {
        return R.color.bg_color
    }

    override fun viewModelClass(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    companion object {
        @JvmStatic
        fun start(context: Context, username: String?) {
            val starter = Intent(context, ModifyNickActivity::class.java).putExtra("username", username)
            context.startActivity(starter)
        }
    }
}
