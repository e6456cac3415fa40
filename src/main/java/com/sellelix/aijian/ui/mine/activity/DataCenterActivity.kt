/*
 * Shows statistics for a chosen time range. Three tabs work as single-choice buttons, and each one
 * sets mType and asks DataCenterViewModel to load data. The observed dataCenterBean then fills
 * five text views. The first load, from initData, uses the default range 2, which matches the tab
 * preselected in initView.
 */
package com.sellelix.aijian.ui.mine.activity

import android.content.Context
import android.content.Intent
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.mine.viewmodel.DataCenterViewModel
import com.sellelix.aijian.util.click
import kotlinx.android.synthetic.main.activity_data_center.*
import java.util.HashMap

class DataCenterActivity : BaseVMActivity<DataCenterViewModel>() {
    override fun viewModelClass() = DataCenterViewModel::class.java

    override fun layoutRes() = R.layout.activity_data_center

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, DataCenterActivity::class.java))
        }
    }

    override fun setStatusBarColor() = R.color.bg_color

    // Range sent to the server: 2 = yesterday, 3 = 7 days, 4 = 30 days
    private var mType = 2

    override fun initView() {
        super.initView()
        setToolbarTitle("数据中心")
        zuotian.isSelected = true
        zuotian.click {
            // allFalse clears every tab first so only the tapped one stays selected.
            allFalse()
            zuotian.isSelected = true
            mType = 2
            getTypeData()
        }
        qitian.click {
            allFalse()
            qitian.isSelected = true
            mType = 3
            getTypeData()
        }
        sanshi.click {
            allFalse()
            sanshi.isSelected = true
            mType = 4
            getTypeData()
        }

        // When the bean is null, each text view receives null and shows empty text.
        mViewModel.dataCenterBean.observe(this) {
            tv_play.text = it?.play
            tv_like.text = it?.like
            tv_increaseFans.text = it?.increaseFans
            tv_share.text = it?.share
            tv_comment.text = it?.comment
        }
    }

    private fun allFalse() {
        zuotian.isSelected = false
        qitian.isSelected = false
        sanshi.isSelected = false
    }

    override fun initData() {
        super.initData()
        getTypeData()
    }

    /**
     * Wraps the current range in a map under the key type. For example, tapping the 7-day tab
     * sends {type=3} to dyDataCenter.
     */
    private fun getTypeData() {
        val map = HashMap<String, Any>()
        map["type"] = mType
        mViewModel.dyDataCenter(map)
    }

}
