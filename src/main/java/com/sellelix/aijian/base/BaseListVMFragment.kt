/*
 * Base fragment for a paged list with pull-to-refresh and load-more, built on BaseQuickAdapter.
 * Subclasses give the item layout, bind each row in convertView, and fetch a page in loadData.
 * They then report the result through loadSuccess or loadFail, and the ViewModel's showError
 * signal also routes into loadFail. mDatas is the list the adapter shows and mCurrentPage is the
 * page counter both callbacks read; refresh and the swipe listener reset it to 1. initView wires
 * the views and adapter before the first onResume calls lazyLoadData, and so the first loadData.
 */
package com.sellelix.aijian.base

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sellelix.aijian.R

/**
 * 可以上拉加载下拉刷新 的列表
 */
abstract class BaseListVMFragment<T, VM : BaseViewModel> : BaseVMFragment<VM>() {

    /** RecyclerView  */
    var mRecyclerView: RecyclerView? = null
    /**
     * Assigned in initRecycler, so the listener and header helpers below throw if called before
     * initView has run.
     */
    lateinit var mAdapter: ListAdapter
    private var mSwipeRefresh: SwipeRefreshLayout? = null

    private val EMPTY_LAYOUT_STATE_LOADING = 1
    private val EMPTY_LAYOUT_STATE_EMPTY = 2
    private val EMPTY_LAYOUT_STATE_ERROR = 3

    /** 列表数据 （包括上拉加载和下拉刷新）  */
    open var mDatas = ArrayList<T>()
    /**
     * Any value of 1 or 2 is treated as a first-page load by loadSuccess and loadFail, which
     * replace the list instead of appending to it.
     */
    var mCurrentPage = 1
    var mPageSize = 20

    override fun layoutRes(): Int {
        return setLayoutId()
    }

    override fun initView() {
        super.initView()
        mRecyclerView = view?.findViewById(com.mq.kiddo.common.R.id.recyclerView_fragment)
        mSwipeRefresh = view?.findViewById(R.id.swipe_refresh_fragment)
        initRecycler()
        initSwipeRefresh()
        // A true value is handled as a failed load, so the current page decides whether the error
        // state or a load-more failure is shown.
        mViewModel.showError.observe(viewLifecycleOwner) {
            if (it) {
                loadFail(null)
            }
        }
    }

    private fun initRecycler() {
        // The adapter is given mDatas itself, which is why loadSuccess and loadFail change mDatas
        // and then only notify the adapter.
        mAdapter = ListAdapter(setItemLayoutId(), mDatas)
        val loadMoreModule = mAdapter.loadMoreModule
        if (isLoadMoreEnable()) {
            loadMoreModule.isEnableLoadMore = true
            // Load-more is not triggered while the first page is too short to fill the screen.
            loadMoreModule.isEnableLoadMoreIfNotFullPage = false
            loadMoreModule.setOnLoadMoreListener { loadData() }
        }else{
            loadMoreModule.isEnableLoadMore = false
        }
        mRecyclerView!!.layoutManager = getLayoutManager()
        mRecyclerView!!.adapter = mAdapter
        // The adapter shows this view while the list is empty; switchEmptyState then picks which
        // of its parts is visible.
        mAdapter.setEmptyView(setEmptyView())
    }

    private fun initSwipeRefresh() {
        mSwipeRefresh!!.setColorSchemeResources(R.color.colorAccent)
        mSwipeRefresh!!.isEnabled = isPullRefreshEnable()
        if (isPullRefreshEnable()) {
            mSwipeRefresh!!.setOnRefreshListener {
                // Resets to the first page so loadSuccess replaces the list instead of appending
                // to it.
                mCurrentPage = 1
                loadData()
            }
        }
    }

    protected open fun setEmptyView(): View {
        return View.inflate(activity, R.layout.base_empty_layout, null)
    }

    protected fun getLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(activity)
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        loadData()
    }

    abstract fun loadData()

    /**
     * 刷新
     */
    fun refresh() {
        mCurrentPage = 1
        loadData()
    }

    protected open fun setOnItemClickListener(listener: OnItemClickListener) {
        mAdapter.setOnItemClickListener(listener)
    }

    /**
     * long click
     */
    protected fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        mAdapter.setOnItemLongClickListener(listener)
    }

    /**
     * head view
     */
    protected fun addHeadView(view: View, position: Int) {
        mAdapter.addHeaderView(view, position)
    }

    /**
     * 列表数据加载成功
     *
     * @param datas 列表数据 ，当列表数据大于等于 mPageSize 的时候
     * 继续上拉分页
     */
    protected fun loadSuccess(datas: List<T>?) {
        // Updates are skipped once the host activity is finishing.
        if (activity?.isFinishing == true) {
            return
        }
        if (datas != null && datas.isNotEmpty()) {
            // The first page replaces old rows and stops the refresh spinner; later pages are
            // appended.
            if (mCurrentPage <= 2) {
                if (isPullRefreshEnable()) mSwipeRefresh!!.isRefreshing = false
                mDatas.clear()
            }
            mDatas.addAll(datas)
            mAdapter.notifyDataSetChanged()
            // With mPageSize 20, a page of 15 rows ends paging; a page of exactly 20 marks the
            // load complete, so the next scroll calls loadData again.
            if (datas.size < mPageSize) {
                if (isLoadMoreEnable()) mAdapter.loadMoreModule.loadMoreEnd()
            } else {
                if (isLoadMoreEnable()) mAdapter.loadMoreModule.loadMoreComplete()
            }
        } else {
            // An empty or null first page clears the list and shows the empty state, while an
            // empty later page only ends paging.
            if (mCurrentPage <= 2) {
                showEmpty()
                if (isPullRefreshEnable()) mSwipeRefresh!!.isRefreshing = false
                mDatas.clear()
                mAdapter.notifyDataSetChanged()
            }
            if (isLoadMoreEnable()) mAdapter.loadMoreModule.loadMoreEnd()
        }
    }

    /**
     * 加载数据失败
     */
    protected fun loadFail(msg: String?) {
        if (activity?.isFinishing == true) return

        // A failed first page resets the counter to 1, clears the rows and shows the error state;
        // a failed later page rolls the counter back by one and marks the load-more as failed.
        if (mCurrentPage <= 2) {
            mCurrentPage = 1
            showError()
            mDatas.clear()
            mAdapter.notifyDataSetChanged()
            if (isPullRefreshEnable()) mSwipeRefresh!!.isRefreshing = false
        } else {
            mCurrentPage--
            if (isLoadMoreEnable()) mAdapter.loadMoreModule.loadMoreFail()
        }
    }

    protected open fun notifyDataSetChange() {
        mAdapter.notifyDataSetChanged()
    }

    private fun showEmpty() {
        switchEmptyState(EMPTY_LAYOUT_STATE_EMPTY)
    }

    fun showLoading() {
        switchEmptyState(EMPTY_LAYOUT_STATE_LOADING)
    }

    private fun showError() {
        switchEmptyState(EMPTY_LAYOUT_STATE_ERROR)
    }

    /**
     * Shows exactly one of the loading, empty and error parts of the empty layout. Parts missing
     * from the layout are skipped, and nothing happens if the adapter has no empty layout.
     */
    private fun switchEmptyState(state: Int) {
        if (mAdapter.emptyLayout != null) {
            val load = mAdapter.emptyLayout!!.findViewById<View>(R.id.ll_loading_layout)
            val empty = mAdapter.emptyLayout!!.findViewById<View>(R.id.ll_empty_layout)
            val error = mAdapter.emptyLayout!!.findViewById<View>(R.id.ll_error_layout)
            load?.visibility = if (state == EMPTY_LAYOUT_STATE_LOADING) View.VISIBLE else View.GONE
            error?.visibility = if (state == EMPTY_LAYOUT_STATE_ERROR) View.VISIBLE else View.GONE
            empty?.visibility = if (state == EMPTY_LAYOUT_STATE_EMPTY) View.VISIBLE else View.GONE
        }
    }

    protected open fun isLoadMoreEnable(): Boolean {
        return true
    }

    protected open fun isPullRefreshEnable(): Boolean {
        return true
    }

    protected abstract fun convertView(baseViewHolder: BaseViewHolder, t: T?)

    /**
     * Inner so convert can delegate each row to the fragment's convertView. Implementing
     * LoadMoreModule is what gives the adapter the loadMoreModule used above.
     */
    inner class ListAdapter(layoutResId: Int, data: MutableList<T>) :
        BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: T) {
            convertView(holder, item)
        }
    }

    protected abstract fun setItemLayoutId(): Int

    open protected fun setLayoutId(): Int {
        return R.layout.base_fragmnt_list
    }

    protected open fun notifyItemChange(position: Int) {
        mAdapter.notifyItemChanged(position)
    }

    protected open fun notifyItemRemoved(position: Int) {
        mAdapter.notifyItemRemoved(position)
    }
}
