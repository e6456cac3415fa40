package com.sellelix.aijian.ui.task.activity

import android.content.Intent
import android.os.Bundle
import com.youth.banner.listener.OnPageChangeListener
import com.youth.banner.util.BannerUtils
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.task.adapter.MyBannerImageAdapter
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import com.sellelix.aijian.ui.task.viewmodel.TaskDetailViewModel
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.click
import kotlinx.android.synthetic.main.activity_task_detail.*

class TaskDetailActivity : BaseVMActivity<TaskDetailViewModel>() {

    // Read from the "id" extra in initView and sent as the request id in initData. A missing extra
    // is sent as an empty string.
    private var taskId: String? = null
    // Index of the last selected banner page, set by onPageSelected. It starts at 0, so the first
    // template is used if the user never swipes.
    private var mPosition = 0
    private var templateId:String?=null

    // The banner adapter is given this same list. Each detail result appends its templateAssembles
    // to it, and the template button reads from it by mPosition.
    private val mData: MutableList<TemplateAssemble> = mutableListOf()

    override fun layoutRes(): Int {
        return R.layout.activity_task_detail
    }

    override fun viewModelClass(): Class<TaskDetailViewModel> {
        return TaskDetailViewModel::class.java
    }


    override fun useEventBus(): Boolean {
        return true
    }

    override fun initView() {
        super.initView()
        setToolbarTitle("任务详情")
        taskId = intent.getStringExtra("id")
        templateId= intent.getStringExtra("templateId")
        // Each detail result fills the title, date range and description. A null start or end time
        // is formatted from 0L.
        mViewModel.taskDetailResult.observe(this) {
            tv_title_task.text = it?.title
            tv_date.text =
                "任务时间：${DateUtils.getDateToString(it?.startTime ?: 0L, "yyyy-MM-dd HH:mm")}至${DateUtils.getDateToString(it?.endTime ?: 0L, "yyyy-MM-dd HH:mm")}"
            tv_desc.text = it?.des
            // Status 4 shows the ended label and deselects the button. Any other status, including
            // a null result, shows the choose-template label and selects it.
            if (it?.status == 4) {
                btn_template.text = "已结束"
                btn_template.isSelected = false
            } else {
                btn_template.text = "选择模板"
                btn_template.isSelected = true
            }
            it?.templateAssembles?.forEach { t ->
                mData.add(t)
            }
            // The banner is built only after the templates are appended, so its adapter starts
            // with the filled list.
            initBanner()
        }

        btn_template.click {
            val bundle = Bundle()
            // If no template exists at the selected position, the click returns without opening
            // TemplateActivity. Otherwise the template travels as a Parcelable under "data" inside
            // the "bundle" extra.
            bundle.putParcelable("data", mData.getOrNull(mPosition) ?: return@click)
            startActivity(
                Intent(this, TemplateActivity::class.java)
                    .putExtra("taskId", taskId)
                    .putExtra("templateId",templateId)
                    .putExtra("bundle", bundle)
            )
        }
    }

    override fun initData() {
        super.initData()
        val params = linkedMapOf<String, Any>()
        params["id"] = taskId ?: ""
        mViewModel.getDetail(params)
    }


    // Auto-loop is off, so pages change only when the user swipes. The gallery effect and
    // indicator colours are purely visual.
    private fun initBanner() {
        banner.addBannerLifecycleObserver(this)
            .setAdapter(MyBannerImageAdapter(this, mData), true)
            .setIndicator(indicator, false)
            .setIndicatorSelectedWidth(BannerUtils.dp2px(6f))
            .setIndicatorSelectedColorRes(R.color.theme_color)
            .setIndicatorNormalColorRes(R.color.task_indicator)
            .isAutoLoop(false)
            .setBannerGalleryEffect(40, 22)
            .addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // This is the only listener callback with a body. It keeps mPosition in step with
                // the visible template for the button click.
                override fun onPageSelected(position: Int) {
                    mPosition = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
    }
}
