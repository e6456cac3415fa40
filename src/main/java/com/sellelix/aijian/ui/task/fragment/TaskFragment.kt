/*
 * Shows a paged list of tasks with status, end time, description, cover image, an action button
 * and a live countdown for tasks ending within a day. Each page is requested through
 * TaskViewModel. Its posted list gets countdown values before it reaches the base list fragment,
 * and a one-second loop then lowers those values and redraws the rows. Tapping a row opens the
 * task detail screen.
 */
package com.sellelix.aijian.ui.task.fragment

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.viewModelScope

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseListVMFragment
import com.sellelix.aijian.ui.task.activity.TaskDetailActivity
import com.sellelix.aijian.ui.task.bean.TaskBean
import com.sellelix.aijian.ui.task.viewmodel.TaskViewModel
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.GlideImageLoader

import java.util.HashMap

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TaskFragment : BaseListVMFragment<TaskBean, TaskViewModel>() {


    override fun setEmptyView(): View = View.inflate(activity, R.layout.empty_task, null)

    override fun setItemLayoutId(): Int = R.layout.item_task

    override fun initView() {
        super.initView()

        // Offsets the top title by the status bar height plus 10dp so it sits below the status
        // bar.
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val layoutParams =
            requireView().findViewById<TextView>(R.id.tv_top).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin =
            statusBarHeight + AppUtils.dip2px(10f)
        requireView().findViewById<TextView>(R.id.tv_top).layoutParams = layoutParams


        // Tick every second to count down the remaining time of each task
        mViewModel.viewModelScope.launch {
            delay(1000)
            while (true){
                if(mDatas.isNotEmpty()){
                    for(item in mDatas){
                        if(item.cutDownTime>0)item.cutDownTime-=1000
                    }
                    mAdapter.notifyDataSetChanged()
                }
                delay(1000)
            }
        }

        // Tasks ending within the next 24 hours (86,400,000 ms) get a countdown; for example, an
        // endTime two hours ahead gives cutDownTime 7,200,000. Tasks already past or further out
        // stay unchanged, and a null list still goes to loadSuccess.
        mViewModel.taskListResult.observe(viewLifecycleOwner){
            it?.let {
                for(item in it){
                    val dateEnd = item.endTime - System.currentTimeMillis()
                    if(dateEnd < 1000*60*60*24&&dateEnd>0){
                        item.cutDownTime = dateEnd
                        item.needCutdown = true
                    }
                }
            }
            loadSuccess(it)
        }
        // Passes both the id and the templateId, taken from the tapped row, to the detail screen.
        mAdapter.setOnItemClickListener { _, _, position ->
            startActivity(Intent(requireContext(), TaskDetailActivity::class.java).putExtra("id",mDatas[position].id).putExtra("templateId",mDatas[position].templateId))
        }
    }

    override fun loadData() {
        val params: MutableMap<String, Any> = HashMap()
        // Sends the current page and then increments it, so the next call asks for the following
        // page.
        params["currentPage"] = mCurrentPage++
        params["pageSize"] = mPageSize
        mViewModel.taskList(params)
    }

    override fun convertView(baseViewHolder: BaseViewHolder, t: TaskBean?) {
        baseViewHolder.setText(com.mq.kiddo.common.R.id.tv_title, t?.title)
        // Status codes 1 to 5 each map to a fixed label; any other value, including null, shows
        // blank text.
        baseViewHolder.setText(R.id.tv_status, when(t?.status){
            1->"任务状态：未发布"
            2->"任务状态：预发布"
            3->"任务状态：进行中"
            4->"任务状态：已结束"
            5->"任务状态：删除"
            else->""
        })
        baseViewHolder.setText(R.id.tv_end_time, "结束时间：${
            DateUtils.getDateToString(t?.endTime?:0, "yyyy-MM-dd HH:mm")
        }")

        baseViewHolder.setText(R.id.tv_des, t?.des)
        GlideImageLoader.displayImage(requireContext(),t?.templateCover, baseViewHolder.getView(R.id.img_cover))
        val btnFinish = baseViewHolder.getView<TextView>(R.id.btn_finish)
        // The button appears only for status 3, styled by whether the task is complete; every
        // other status hides it.
        if(t?.status== 3){
            if(!t.complete){
                btnFinish.visibility = View.VISIBLE
                btnFinish.text = "去完成"
                btnFinish.setTextColor(Color.parseColor("#FFFFFF"))
                btnFinish.setBackgroundResource(R.drawable.common_button_select)
            }else{
                btnFinish.visibility = View.VISIBLE
                btnFinish.text = "已完成"
                btnFinish.setTextColor(Color.parseColor("#131313"))
                btnFinish.setBackgroundResource(R.drawable.button_gray_stroke)
            }
        }else{
            btnFinish.visibility = View.GONE
        }
        // The new tag is hidden for status 4 or once three days (259,200,000 ms) have passed since
        // startTime; a null startTime counts as 0 and so always hides it.
        baseViewHolder.setGone(R.id.tv_new_tag,(t?.status== 4)||(System.currentTimeMillis()-(t?.startTime?:0)>=1000*60*60*24*3))

        // The hour, minute and second fields are refilled from cutDownTime on each one-second
        // redraw.
        if(t?.needCutdown==true){
            baseViewHolder.setGone(R.id.container_cut_down,false)
            baseViewHolder.setText(R.id.tv_hour,DateUtils.getCutDownHour(t.cutDownTime))
            baseViewHolder.setText(R.id.tv_minute,DateUtils.getCutDownMinute(t.cutDownTime))
            baseViewHolder.setText(R.id.tv_second,DateUtils.getCutDownSecond(t.cutDownTime))
        }else{
            baseViewHolder.setGone(R.id.container_cut_down,true)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun viewModelClass(): Class<TaskViewModel> = TaskViewModel::class.java

    override fun setLayoutId(): Int = R.layout.fragment_task

}
