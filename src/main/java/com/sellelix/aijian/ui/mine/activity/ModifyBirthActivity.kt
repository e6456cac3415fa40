/*
 * Lets the user pick a birthday and save it. initView reads the starting timestamp into current,
 * shows it as yyyy-MM-dd in tv_birth, and wires the row to a date picker and the button to modify.
 * The picker writes the chosen date back into both tv_birth and current. modify sends the text of
 * tv_birth, not current, to the view model, and the modifyInfo observer then shows a toast, posts
 * UserInfoChangeEvent and closes the screen.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.mq.kiddo.common.ext.showToast
import com.mq.kiddo.common.shape.ShapeLinearLayout
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.viewmodel.InfoViewModel
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.click
import java.util.Calendar

class ModifyBirthActivity : BaseVMActivity<InfoViewModel>() {
    /**
     * Timestamp read from the intent; 0 means none was given.
     */
    private var birth = 0L
    /**
     * Date the picker opens on; initView sets it before any click can reach showBirthDialog.
     */
    private lateinit var current: Calendar

    override fun initView() {
        super.initView()
        setToolbarTitle("编辑生日")

        birth = intent.getLongExtra("birth", 0)
        current = Calendar.getInstance()
        // With no birth passed, the screen shows today's date rather than timestamp 0.
        if (birth == 0L) {
            current.timeInMillis = System.currentTimeMillis()
        } else {
            current.timeInMillis = birth
        }
        findViewById<TextView>(R.id.tv_birth).text = DateUtils.getDateToString(current.timeInMillis, "yyyy-MM-dd")

        click(findViewById<ShapeLinearLayout>(R.id.container_birth)) {
            showBirthDialog()
        }

        click(findViewById<Button>(R.id.btn_save)) {
            modify()
        }

        // Any value the view model emits is treated as a successful save; the value itself is not
        // read.
        mViewModel.modifyInfo.observe(this, Observer {
            showToast("保存成功")
            EventBusUtil.post(UserInfoChangeEvent())
            finish()
        })
    }

    private fun modify() {
        val map = HashMap<String, Any>()
        // The saved value is the displayed yyyy-MM-dd string, so tv_birth must stay in step with
        // what the picker chose.
        map["birthday"] = findViewById<TextView>(R.id.tv_birth).text.toString()
        mViewModel.modifyInfo(map)
    }

    private fun showBirthDialog() {
        val startDate = Calendar.getInstance()
        // Starts at 1 January 1900. The end is now, so future dates cannot be picked.
        startDate.set(1900, Calendar.JANUARY, 1)
        val endDate = Calendar.getInstance()

        // The callback gets the picked date, and a null date falls back to timestamp 0. The six
        // flags in setType turn on only the year, month and day wheels.
        val builder = TimePickerBuilder(this
        ) { date, v ->
            findViewById<TextView>(R.id.tv_birth).text = DateUtils.getDateToString(date?.time ?: 0, "yyyy-MM-dd")
            current.timeInMillis = date?.time ?: 0
        }.setType(booleanArrayOf(true, true, true, false, false, false))
            .setOutSideCancelable(true).setRangDate(startDate, endDate)

        // Opens on current, so a reopened picker starts at the last choice. The empty labels show
        // no unit text beside the wheels.
        builder.setDate(current).setLabel("", "", "", "", "", "").build()
            .show()
    }

    override fun layoutRes(): Int {
        return R.layout.activity_modify_birth
    }

    override fun setStatusBarColor(): Int {
        return R.color.bg_color
    }

    override fun viewModelClass(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    companion object {
        @JvmStatic
        fun start(context: Context,birth:Long?) {
            val starter = Intent(context, ModifyBirthActivity::class.java).putExtra("birth", birth)
            context.startActivity(starter)
        }
    }
}
