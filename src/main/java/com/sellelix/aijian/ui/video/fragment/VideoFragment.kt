/*
 * Shows a paged list of generated videos: loadData sends the next page number and page size to
 * VideoViewModel, whose videoListResult is observed in initView and passed to loadSuccess, while
 * convertView fills each row from a VideoListBean. Tapping a row opens VideoViewActivity only when
 * that video's status is 1.
 */
package com.sellelix.aijian.ui.video.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseListVMFragment
import com.sellelix.aijian.ui.video.activity.VideoViewActivity
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.ui.video.viewmodel.VideoViewModel
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.GlideImageLoader

import com.chad.library.adapter.base.viewholder.BaseViewHolder

class VideoFragment : BaseListVMFragment<VideoListBean, VideoViewModel>() {
    override fun viewModelClass(): Class<VideoViewModel> = VideoViewModel::class.java
    override fun setLayoutId(): Int = R.layout.fragment_video

    override fun initView() {
        super.initView()
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val layoutParams = requireView().findViewById<TextView>(R.id.tv_top).layoutParams as ViewGroup.MarginLayoutParams
        // The ten-unit gap goes through AppUtils.dip2px before it is added to the status bar
        // height.
        layoutParams.topMargin = statusBarHeight + AppUtils.dip2px(10.0f)  // 比状态栏下方多 10 单位
        requireView().findViewById<TextView>(R.id.tv_top).layoutParams = layoutParams // 重新设置布局参数

        mAdapter.setOnItemClickListener { adapter, view, position ->
            if(mDatas[position].status==1){
                VideoViewActivity.start(requireContext(),mDatas[position])
            }
        }
        // Tied to viewLifecycleOwner, so the observer goes away with the fragment's view.
        mViewModel.videoListResult.observe(viewLifecycleOwner) { videos ->
            loadSuccess(videos)
        }
    }

    override fun setEmptyView(): View = View.inflate(activity, R.layout.empty_task, null)

    override fun loadData() {
        val params = hashMapOf<String, Any>()
        // Post-increment sends the current page, then advances it: with mCurrentPage at 1, this
        // request asks for page 1 and the next call asks for page 2.
        params["currentPage"] = mCurrentPage++
        params["pageSize"] = mPageSize
        mViewModel.videoPageList(params)
    }

    override fun convertView(baseViewHolder: BaseViewHolder, t: VideoListBean?) {
        baseViewHolder.setText(com.mq.kiddo.common.R.id.tv_title, t?.title)
        var state = ""
        // Statuses 0 and 2 both read as failed; any other status, or a null item, leaves the
        // status text empty.
        when (t?.status) {
            0, 2 -> state = "任务状态：已失败"
            1 -> state = "任务状态：已完成"
        }
        baseViewHolder.setText(R.id.tv_status, state)
        // A null item falls back to time 0 for formatting.
        baseViewHolder.setText(R.id.tv_end_time, "上传时间：" + DateUtils.getDateToString(t?.createTime ?: 0L, "yyyy-MM-dd HH:mm"))
        baseViewHolder.setText(R.id.tv_des, "任务来源：" +t?.taskName)
        val imageView = baseViewHolder.getView<ImageView>(R.id.iv_video)
        GlideImageLoader.displayImage(requireContext(), t?.cover, imageView)
    }

    override fun setItemLayoutId(): Int = R.layout.item_video_list
}
