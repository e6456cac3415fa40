/*
 * Shows media items from AlbumViewModel in a three-column grid, filtered by the type passed to
 * newInstance. initData shows a progress dialog and starts loading. The observer registered in
 * initView appends the filtered result to mDatas and refreshes the grid. A tapped item is checked
 * against the duration of SourceActivity.getCurrentNeedFragment() and a 60-second video cap before
 * it is posted as an AddFragmentEvent. Incoming FragmentChangeEvents set or clear the matching
 * item's isSelect flag. The host activity must be a SourceActivity, because binding and clicks
 * cast to it.
 */
package com.sellelix.aijian.ui.source.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMFragment
import com.sellelix.aijian.base.PhotoActivity
import com.sellelix.aijian.base.VideoActivity
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.source.event.AddFragmentEvent
import com.sellelix.aijian.ui.source.event.FragmentChangeEvent
import com.sellelix.aijian.ui.source.viewmodel.AlbumViewModel
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.GlideImageLoader
import com.sellelix.aijian.util.QueryProcessor
import com.sellelix.aijian.util.click
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AlbumSortFragment : BaseVMFragment<AlbumViewModel>() {

    /**
     * Holds ALL, VIDEO or PHOTO, read from the arguments in initView.
     */
    private var mType = 0
    private lateinit var mAdapter: BaseQuickAdapter<QueryProcessor.MultiModel, BaseViewHolder>
    /**
     * The same list object backs mAdapter. Each result is appended to it, not swapped in, so every
     * emission adds to what is shown.
     */
    private val mDatas = mutableListOf<QueryProcessor.MultiModel>()

    companion object {
        fun newInstance(type: Int): AlbumSortFragment {
            val fragment = AlbumSortFragment()
            val bundle = Bundle()
            // The type is stored in the arguments bundle so it is restored when the fragment is
            // recreated.
            bundle.putInt("type", type)
            fragment.arguments = bundle
            return fragment
        }

        // Filters: PHOTO keeps items with type 0, VIDEO keeps type 1, and ALL keeps everything.
        const val ALL = 0
        const val VIDEO = 1
        const val PHOTO = 2
    }

    /**
     * onEvent below only receives events while this returns true.
     */
    override fun useEventBus(): Boolean {
        return true
    }

    override fun layoutRes(): Int {
        return R.layout.fragment_album_sort
    }

    override fun viewModelClass(): Class<AlbumViewModel> {
        return AlbumViewModel::class.java
    }

    override fun initView() {
        super.initView()

        mType = arguments?.getInt("type", ALL) ?: ALL
        // The lateinit mAdapter must exist before the observer below can fire and call
        // notifyDataSetChanged.
        initRv()
        mViewModel.apply {
            allDataResult.observe(viewLifecycleOwner) {
                dismissProgressDialog()
                // A null result still dismisses the dialog but leaves the grid unchanged.
                it?.let { list ->
                    when (mType) {
                        ALL -> mDatas.addAll(list)
                        PHOTO -> mDatas.addAll(list.filter { it.type == 0 })
                        VIDEO -> mDatas.addAll(list.filter { it.type == 1 })
                    }
                    mAdapter.notifyDataSetChanged()
                }
            }

            // On error only the dialog is closed. Items already in mDatas stay.
            allDataErrorResult.observe(viewLifecycleOwner) {
                dismissProgressDialog()
            }
        }

    }

    override fun initData() {
        super.initData()
        // Either observer above dismisses this dialog.
        showProgressDialog(null)
        mViewModel.getAllData(requireContext())
    }

    private fun initRv() {

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(requireContext(), 3)
        mAdapter = object : BaseQuickAdapter<QueryProcessor.MultiModel, BaseViewHolder>(
            R.layout.item_source_album, mDatas
        ) {
            override fun convert(holder: BaseViewHolder, item: QueryProcessor.MultiModel) {

                holder.setGone(R.id.view_select, !item.isSelect)
                holder.setGone(R.id.iv_select, !item.isSelect)

                val currentNeedFragment =
                    (this@AlbumSortFragment.activity as SourceActivity).getCurrentNeedFragment()
                // Holders are recycled, so the grey overlay is hidden first and shown again only
                // when needed.
                holder.setGone(R.id.view_gray, true)
                currentNeedFragment?.let {
                    // Unselected items shorter than the required duration are greyed. Example: a
                    // required duration of 3 gives 3000, so an item of 2500 is greyed.
                    if (item.duration < it.duration * 1000 && !item.isSelect) {
                        holder.setGone(R.id.view_gray, false)
                    }
                }

                GlideImageLoader.displayImage(
                    this@AlbumSortFragment.requireContext(),
                    item.path,
                    holder.getView<ImageView>(R.id.iv_cover)
                )

                // Type 1 items show their formatted duration and open VideoActivity. All other
                // types hide the duration and open PhotoActivity. The listener is set on every
                // bind so it captures the current item.
                if (item.type == 1) {
                    holder.setGone(R.id.tv_duration, false)
                    holder.setText(
                        R.id.tv_duration,
                        DateUtils.convertMillisToTime(item.duration)
                    )
                    holder.getView<ImageView>(R.id.btn_fangda).click {
                        VideoActivity.start(this@AlbumSortFragment.requireContext(), item)
                    }
                } else {
                    holder.setGone(R.id.tv_duration, true)
                    holder.getView<ImageView>(R.id.btn_fangda).click {
                        PhotoActivity.start(this@AlbumSortFragment.requireContext(), item.path)
                    }
                }
            }
        }

        // Short items are ignored here even when selected, unlike the overlay check. Videos over
        // 60000 ms get a toast: 61000 is rejected, and exactly 60000 passes.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val currentNeedFragment =
                (this@AlbumSortFragment.activity as SourceActivity).getCurrentNeedFragment()
            val data = mDatas[position]
            currentNeedFragment?.let {
                if (data.duration < it.duration * 1000) return@setOnItemClickListener
            }
            if (data.type == 1 && data.duration > 60 * 1000) {
                requireContext().showToast("视频时长不能超过60秒")
                return@setOnItemClickListener
            }
            // isSelect is not set here. It changes only when a FragmentChangeEvent arrives.
            EventBusUtil.post(AddFragmentEvent(data))
        }

        // Adds 170 dp of blank space after the last grid row.
        val footView = View(this.requireContext()).apply {

            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dip2px(170.0f))

        }
        mAdapter.setFooterView(footView)

        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    }

    /**
     * Runs on the main thread because it touches the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FragmentChangeEvent) {
        // Only the first item with a matching path changes, since return exits onEvent. If no path
        // matches, nothing is refreshed.
        if (event.checkContain) {
            mDatas.forEach {
                if (event.path == it.path) {
                    it.isSelect = true
                    mAdapter.notifyDataSetChanged()
                    return
                }
            }
        } else {
            mDatas.forEach {
                if (event.path == it.path) {
                    it.isSelect = false
                    mAdapter.notifyDataSetChanged()
                    return
                }
            }
        }
    }

}
