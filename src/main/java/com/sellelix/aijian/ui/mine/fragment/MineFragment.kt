/*
 * Shows the profile screen: a header with the user's info and a three-column, paged grid of the
 * user's videos. On lazy load and on pull-to-refresh it asks MineViewModel for the user info and
 * for a page of videos. The LiveData observers pass the results to handleUserInfo, which binds the
 * header, and to loadSuccess, which fills the mDatas list that ListAdapter shows. loadData
 * post-increments mCurrentPage, so when a result arrives the counter is already one ahead of the
 * page fetched, and loadSuccess treats mCurrentPage <= 2 as the first page. Collapsing the app bar
 * fades the header into the title and turns pull-to-refresh off.
 */
package com.sellelix.aijian.ui.mine.fragment

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.shape.ShapeTextView
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMFragment
import com.sellelix.aijian.ui.mine.activity.DataCenterActivity
import com.sellelix.aijian.ui.mine.activity.InfoActivity
import com.sellelix.aijian.ui.mine.activity.SettingActivity
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.viewmodel.MineViewModel
import com.sellelix.aijian.ui.video.activity.VideoViewActivity
import com.sellelix.aijian.ui.video.bean.VideoListBean
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.click

import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : BaseVMFragment<MineViewModel>() {


    /**
     * Assigned in initRecycler, so loadSuccess and switchEmptyState must not run before initView
     * has called it.
     */
    lateinit var mAdapter: ListAdapter

    /**
     * These values pick which child of the empty layout switchEmptyState makes visible.
     */
    private val EMPTY_LAYOUT_STATE_LOADING = 1
    private val EMPTY_LAYOUT_STATE_EMPTY = 2
    private val EMPTY_LAYOUT_STATE_ERROR = 3
    /**
     * Next page number to request; loadData sends the current value and then increments it.
     */
    var mCurrentPage = 1
    /**
     * Sent as the request size and also compared with the returned count to detect the last page.
     */
    var mPageSize = 20

    var mRecyclerView: RecyclerView? = null

    /**
     * Backing list shared with ListAdapter; loadSuccess changes it, and item clicks read it by
     * adapter position.
     */
    private val mDatas = ArrayList<VideoListBean>()
    /**
     * Latest user info result, possibly null; it is passed to InfoActivity on click.
     */
    private var mUserInfo: UserInfoBean? = null

    override fun initView() {
        super.initView()
        mRecyclerView = view?.findViewById(R.id.recyclerView_mine_video)

        // The status bar height is added to both the toolbar and the title heights so they extend
        // under the status bar.
        val headHeight = ImmersionBar.getStatusBarHeight(this)
        val params = requireView().findViewById<Toolbar>(R.id.toolbar_topic).layoutParams
        params.height = params.height + headHeight
        requireView().findViewById<Toolbar>(R.id.toolbar_topic).layoutParams = params

        val paramsTv = requireView().findViewById<TextView>(R.id.tv_mine).layoutParams
        paramsTv.height = paramsTv.height + headHeight
        requireView().findViewById<TextView>(R.id.tv_mine).layoutParams = paramsTv
        // Top padding equal to the added height keeps the title text below the status bar.
        requireView().findViewById<TextView>(R.id.tv_mine).setPadding(0, headHeight, 0, 0)
        initRecycler()
        initSwipe()




        // verticalOffset runs from 0 (expanded) to -totalScrollRange (collapsed); with an offset
        // of -150 and a range of 300 the ratio is 0.5, so the header container and the title both
        // get alpha 0.5.
        requireView().findViewById<AppBarLayout>(R.id.appbar)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar, verticalOffset ->
                requireView().findViewById<ConstraintLayout>(R.id.container_top).alpha =
                    1 - Math.abs(
                    verticalOffset
                        .toFloat() / requireView().findViewById<AppBarLayout>(R.id.appbar)
                        .totalScrollRange
                )

                requireView().findViewById<TextView>(R.id.tv_mine).alpha = Math.abs(
                    verticalOffset
                        .toFloat() / requireView().findViewById<AppBarLayout>(R.id.appbar)
                        .totalScrollRange
                )

                // Refresh works only near full expansion: an offset of -5 enables it, while -11
                // disables it.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled =
                    verticalOffset >= -10

            })

        initClick()

        // Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
        // destroyed.
        mViewModel.userInfoResult.observe(viewLifecycleOwner) {
            handleUserInfo(it)
        }

        mViewModel.videoPageList.observe(viewLifecycleOwner) {
            loadSuccess(it)
        }
    }

    private fun handleUserInfo(it: UserInfoBean?) {
        // Any user info result ends the refresh spinner, including a null one.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        mUserInfo = it
        // A null result or an empty URL falls back to the default avatar drawable, with the same
        // circle crop and border.
        if (it != null && !it.headPicUrl.isNullOrEmpty()) {
            // The avatar gets a 1dp white border.
            Glide.with(requireContext()).load(mUserInfo?.headPicUrl).apply(
                RequestOptions.bitmapTransform(
                    CropCircleWithBorderTransformation(
                        AppUtils.dip2px(1f), Color.WHITE
                    )
                )
            ).into(requireView().findViewById<ImageView>(R.id.iv_head))

        } else {
            Glide.with(requireContext()).load(R.drawable.shape_default_avatar).apply(
                RequestOptions.bitmapTransform(
                    CropCircleWithBorderTransformation(
                        AppUtils.dip2px(1f), Color.WHITE
                    )
                )
            ).into(requireView().findViewById<ImageView>(R.id.iv_head))
        }
        // Missing values are stored in Setting as empty strings.
        Setting.headUrl = it?.headPicUrl ?: ""
        Setting.mobile = it?.mobile ?: ""
        requireView().findViewById<TextView>(R.id.tv_name).text = it?.username ?: ""
        // The department label is always shown; with no channel name only the label appears.
        requireView().findViewById<TextView>(R.id.tv_work).text = "所属部门：" + (it?.channelName ?: "")
        requireView().findViewById<TextView>(R.id.tv_comment).text =
            (it?.comments ?: 0).toString()
        requireView().findViewById<TextView>(R.id.tv_fans).text = (it?.fans ?: 0).toString()
        requireView().findViewById<TextView>(R.id.tv_like).text = (it?.likes ?: 0).toString()
        requireView().findViewById<ShapeTextView>(R.id.tv_video_num).text =
            "我的视频（${it?.videos ?: 0}）"
    }

    private fun initSwipe() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setColorSchemeResources(
            R.color.colorAccent
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
            .setProgressViewEndTarget(false, 300)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            refresh()
        }
    }

    /**
     * The avatar and the name both open InfoActivity with mUserInfo, which is still null if no
     * info has arrived.
     */
    private fun initClick() {
        requireView().findViewById<ImageView>(R.id.iv_setting).click {
            SettingActivity.start(requireContext())
        }
        requireView().findViewById<ImageView>(R.id.iv_head).click {
            InfoActivity.start(requireContext(), mUserInfo)
        }
        requireView().findViewById<TextView>(R.id.tv_name).click {
            InfoActivity.start(requireContext(), mUserInfo)
        }

        requireView().findViewById<LinearLayout>(R.id.container_data_center).click {
            DataCenterActivity.start(requireContext())
        }

    }

    /**
     * The first load requests both the user info and the first video page, because mCurrentPage
     * starts at 1.
     */
    override fun lazyLoadData() {
        super.lazyLoadData()
        mViewModel.userInfo()
        loadData()
    }

    private fun loadData() {
        // status 1 limits the request to videos in that state; the same value gates item clicks
        // below.
        val params = HashMap<String, Any>()
        //视频状态
        params["status"] = 1
        // For example, when mCurrentPage is 1 the request sends 1 and the counter becomes 2.
        params["currentPage"] = mCurrentPage++
        params["pageSize"] = mPageSize
        mViewModel.videoPageList(params)
    }

    override fun layoutRes() = R.layout.fragment_mine

    override fun viewModelClass() = MineViewModel::class.java

    private fun initRecycler() {
        mAdapter = ListAdapter(R.layout.item_mine_video, mDatas)
        // Reaching the end of the list calls loadData for the next page; a first page that doesn't
        // fill the screen does not trigger an automatic load.
        mAdapter.loadMoreModule.apply {
            isEnableLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
            setOnLoadMoreListener {
                loadData()
            }
        }
        // Three columns per row.
        mRecyclerView!!.layoutManager = GridLayoutManager(requireContext(), 3)
        // The empty layout is inflated without a parent; switchEmptyState later toggles its
        // loading, empty and error children.
        val emptyLayout = View.inflate(activity, R.layout.empty_mine_video, null)
        mAdapter.setEmptyView(emptyLayout)
        mRecyclerView!!.adapter = mAdapter
        // Only items with status 1 open the player; taps on other items are ignored.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if (mDatas[position].status == 1) {
                VideoViewActivity.start(requireContext(), mDatas[position])
            }
        }
    }

    private fun loadSuccess(datas: List<VideoListBean>?) {
        // Results that arrive while the host activity is finishing are dropped.
        if (activity != null && requireActivity().isFinishing) {
            return
        }

        // A null or empty result on the first page clears the list and shows the empty state; on
        // any page it stops further load-more.
        if (datas.isNullOrEmpty()) {
            //如果是加载的第一页，清空集合、页面状态设置为空页面
            if (mCurrentPage <= 2) {
                showEmpty()
                //清空集合、刷新界面
                mDatas.clear()
                mAdapter.notifyDataSetChanged()
            }
            mAdapter.loadMoreModule.loadMoreEnd(false)
        } else {
            //如果是加载的第一页，清空集合
            if (mCurrentPage <= 2) {
                mDatas.clear()
            }
            //将数据添加到集合中
            mDatas.addAll(datas)

            //通知界面刷新

            mAdapter.notifyDataSetChanged()

            // A short page means there is no more data: 12 of 20 ends load-more, while a full 20
            // marks it complete so the next scroll loads again.
            if (datas.size < mPageSize) {
                mAdapter.loadMoreModule.loadMoreEnd(false)
            } else {
                //状态设置为加载成功
                mAdapter.loadMoreModule.loadMoreComplete()
            }
        }
    }

    /**
     * Inner class so Glide can bind to the fragment, tying image loads to the fragment's
     * lifecycle; LoadMoreModule provides the loadMoreModule used above.
     */
    inner class ListAdapter(layoutResId: Int, data: MutableList<VideoListBean>) :
        BaseQuickAdapter<VideoListBean, BaseViewHolder>(layoutResId, data),
        LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: VideoListBean) {
            val view = holder.getView<ImageView>(R.id.iv_video)
            // Only the cover image is bound for each cell.
            Glide.with(this@MineFragment).load(item.cover).into(view)

        }
    }

    private fun showEmpty() {
        switchEmptyState(EMPTY_LAYOUT_STATE_EMPTY)
    }

    /**
     * Each child is visible only when it matches the state; children that are missing are skipped,
     * and nothing happens if no empty layout is set.
     */
    private fun switchEmptyState(state: Int) {
        if (mAdapter.emptyLayout != null) {
            val mEmptyLoading: View? =
                mAdapter.emptyLayout!!.findViewById(R.id.ll_loading_layout)
            val mEmptyView: View? = mAdapter.emptyLayout!!.findViewById(R.id.ll_empty_layout)
            val mEmptyError: View? =
                mAdapter.emptyLayout!!.findViewById(R.id.ll_error_layout)
            mEmptyLoading?.visibility =
                if (state == EMPTY_LAYOUT_STATE_LOADING) View.VISIBLE else View.GONE
            mEmptyError?.visibility =
                if (state == EMPTY_LAYOUT_STATE_ERROR) View.VISIBLE else View.GONE
            mEmptyView?.visibility =
                if (state == EMPTY_LAYOUT_STATE_EMPTY) View.VISIBLE else View.GONE
        }
    }

    /**
     * 事件订阅方法
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(userInfoChangeEvent: UserInfoChangeEvent) {
        // Only the user info is fetched again; the video list stays as it is.
        mViewModel.userInfo()
    }

    /**
     * Resetting to 1 makes loadData request page 1, and loadSuccess then sees 2 and replaces the
     * list rather than appending to it.
     */
    fun refresh() {
        mViewModel.userInfo()
        mCurrentPage = 1
        loadData()
    }
}
