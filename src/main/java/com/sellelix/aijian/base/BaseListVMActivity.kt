/*
 * Drives a paged list screen with pull-to-refresh. Subclasses supply the item layout, bind each
 * item in convertView and fetch data in loadData, then report the result back through loadSuccess
 * or loadFail. initView finds the RecyclerView and SwipeRefreshLayout and builds the adapter over
 * the shared mDatas list. Later results replace or append to that list depending on mCurrentPage.
 * They also drive the load-more footer and switch between the loading, empty and error panels
 * inside the adapter's empty view.
 */
package com.sellelix.aijian.base

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mq.kiddo.common.R

/**
 * @Desc: 公用基础activity
 */
abstract class BaseListVMActivity<T, VM : BaseViewModel> : BaseVMActivity<VM>() {

  /**
   * Created in initRecycler, so the listener and header/footer helpers below may be called only
   * after initView has run.
   */
  lateinit var mAdapter: BaseListVMActivity<T, VM>.ListAdapter
  private var mRecyclerView: RecyclerView? = null
  private var mSwipeRefresh: SwipeRefreshLayout? = null
  /**
   * Backing list handed to the adapter; it is cleared and appended in place and never replaced, so
   * the adapter keeps seeing the same list.
   */
  var mDatas: ArrayList<T> = arrayListOf()
  /**
   * Reset to 1 by refresh and by pull-to-refresh; loadSuccess and loadFail treat any value up to 2
   * as the first page.
   */
  var mCurrentPage = 1
  /**
   * Threshold for detecting the last page: a result shorter than this ends load-more.
   */
  var mPageSize = 20

  override fun layoutRes(): Int {
    return setLayoutId()
  }

  override fun initView() {
    super.initView()
    // The layout from setLayoutId must hold views with these ids; the later !! uses throw if
    // either is missing.
    mRecyclerView = findViewById(R.id.recyclerView)
    mSwipeRefresh = findViewById(R.id.swipe_refresh)
    initRecycler()
    initSwipeRefresh()
  }

  private fun initRecycler() {
    mAdapter = ListAdapter(setItemLayoutId(), mDatas)
    val loadMoreModule = mAdapter.loadMoreModule
    if (isLoadMoreEnable()) {
      loadMoreModule.isEnableLoadMore = true
      // With this off, load-more does not trigger while the loaded items fail to fill the screen.
      loadMoreModule.isEnableLoadMoreIfNotFullPage = false
      loadMoreModule.setOnLoadMoreListener {
        loadData()
      }
    } else {
      loadMoreModule.isEnableLoadMore = false
    }
    mRecyclerView!!.layoutManager = layoutManager()
    mRecyclerView!!.adapter = mAdapter
    //设置空页面
    mAdapter.setEmptyView(setEmptyView())
  }

  private fun initSwipeRefresh() {
    mSwipeRefresh!!.setColorSchemeResources(com.sellelix.aijian.R.color.colorAccent)
    mSwipeRefresh!!.isEnabled = isPullRefreshEnable()
    if (isPullRefreshEnable()) {
      mSwipeRefresh!!.setOnRefreshListener {
        // The page goes back to 1 before loadData so that the result replaces the list instead of
        // appending to it.
        mCurrentPage = 1
        loadData()
      }
    }
  }

  /**
   * Implementing LoadMoreModule is what gives the adapter a loadMoreModule to configure and drive.
   */
  inner class ListAdapter(layoutResId: Int, data: MutableList<T>) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: T) {
      convertView(holder, item);
    }

  }

  /**
   * 设置空页面
   */
  protected open fun setEmptyView(): View {
    return View.inflate(this, com.sellelix.aijian.R.layout.base_empty_layout, null)
  }

  @LayoutRes
  protected open fun setLayoutId(): Int {
    return com.sellelix.aijian.R.layout.base_activity_list
  }

  /**
   * item布局
   */
  @LayoutRes
  protected abstract fun setItemLayoutId(): Int;

  /**
   * 布局
   */
  protected fun layoutManager(): RecyclerView.LayoutManager {
    return LinearLayoutManager(this)
  }

  /**
   * 填充数据
   */
  protected abstract fun convertView(baseViewHolder: BaseViewHolder, t: T?)

  override fun initData() {
    loadData()
  }

  fun refresh() {
    mCurrentPage = 1
    loadData()
  }

  /**
   * 加载数据
   */
  protected abstract fun loadData()

  /**
   * 是否允许加载更多
   */
  open fun isLoadMoreEnable(): Boolean {
    return true
  }

  /**
   * 是否允许下拉刷新
   */
  open fun isPullRefreshEnable(): Boolean {
    return true
  }

  /**
   * 加载完毕时是否隐藏底部提示，默认不隐藏
   */
  open fun setLoadEndMoreGone(): Boolean {
    return false
  }

  /**
   * item点击事件
   */
  protected fun setOnItemClickListener(listener: OnItemClickListener?) {
    mAdapter.setOnItemClickListener(listener)
  }

  /**
   * item长按事件
   */
  protected fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
    mAdapter.setOnItemLongClickListener(listener)
  }

  /**
   * 添加headview
   */
  protected fun addHeadView(view: View, position: Int) {
    mAdapter.addHeaderView(view, position)
  }

  /**
   * 添加footview
   */
  protected fun addFooterView(view: View) {
    mAdapter.addFooterView(view)
  }

  /**
   * 成功返回
   */
  protected fun loadSuccess(datas: List<T>?) {
    // Results that arrive after the activity has started finishing are dropped, so no views are
    // touched.
    if (isFinishing) {
      return
    }
    // An empty result on the first page shows the empty panel and clears old rows; on a later page
    // only the footer is ended.
    if (datas == null || datas.isEmpty()) {
      // 显示空页面
      if (mCurrentPage <= 2) {
        showEmpty()
        if (isPullRefreshEnable()) {
          mSwipeRefresh!!.isRefreshing = false
        }
        mDatas.clear()
        mAdapter.notifyDataSetChanged()
      }
      // 隐藏加载更多
      if (isLoadMoreEnable()) {
        mAdapter.loadMoreModule.loadMoreEnd(setLoadEndMoreGone())
      }
    } else {
      // 第一页
      if (mCurrentPage <= 2) {
        if (isPullRefreshEnable()) {
          mSwipeRefresh!!.isRefreshing = false
        }
        mDatas.clear()
      }
      mDatas.addAll(datas)
      mAdapter.notifyDataSetChanged()

      // For example, with mPageSize 20 a page of 12 items marks the end, while a page of 20 items
      // lets the footer ask for more.
      if (datas.size < mPageSize) {
        // 数据不满一页
        if (isLoadMoreEnable()) {
          mAdapter.loadMoreModule.loadMoreEnd(setLoadEndMoreGone())
        }
      } else {
        if (isLoadMoreEnable()) {
          mAdapter.loadMoreModule.loadMoreComplete()
        }
      }
    }
  }

  /**
   * 失败返回
   */
  protected fun loadFail(msg: String?) {
    if (isFinishing) {
      return
    }
    // On a first-page failure the page resets to 1 and the list is cleared behind the error panel.
    if (mCurrentPage <= 2) {
      mCurrentPage = 1
      showError()
      mDatas.clear()
      mAdapter.notifyDataSetChanged()
      if (isPullRefreshEnable()) {
        mSwipeRefresh!!.isRefreshing = false
      }
    } else {
      // On a later page, for example 5, the counter drops to 4 and the footer shows a failure, so
      // the next load-more asks for page 5 again.
      mCurrentPage--
      if (isLoadMoreEnable()) {
        mAdapter.loadMoreModule.loadMoreFail()
      }
    }
  }

  /**
   * 空页面
   */
  private fun showEmpty() {
    switchEmptyState(EMPTY_LAYOUT_STATE_EMPTY)
  }

  /**
   * 加载中
   */
  private fun showLoading() {
    switchEmptyState(EMPTY_LAYOUT_STATE_LOADING)
  }

  /**
   * 错误中
   */
  private fun showError() {
    switchEmptyState(EMPTY_LAYOUT_STATE_ERROR)
  }


  /**
   * 修改空页面的显示状态
   */
  private fun switchEmptyState(state: Int) {
    // Exactly one of the three panels is made visible; the view from setEmptyView must contain all
    // three ids, or assigning the lookup result to a non-null View throws.
    if (mAdapter.emptyLayout != null) {
      val loadingLayout: View = mAdapter.emptyLayout!!.findViewById(com.sellelix.aijian.R.id.ll_loading_layout)
      val emptyLayout: View = mAdapter.emptyLayout!!.findViewById(com.sellelix.aijian.R.id.ll_empty_layout)
      val errorLayout: View = mAdapter.emptyLayout!!.findViewById(com.sellelix.aijian.R.id.ll_error_layout)
      loadingLayout.visibility = if (state == EMPTY_LAYOUT_STATE_LOADING) View.VISIBLE else View.GONE
      errorLayout.visibility = if (state == EMPTY_LAYOUT_STATE_ERROR) View.VISIBLE else View.GONE
      emptyLayout.visibility = if (state == EMPTY_LAYOUT_STATE_EMPTY) View.VISIBLE else View.GONE
    }
  }

  /**
   * State codes passed to switchEmptyState; each selects the single panel to show.
   */
  companion object {
    private const val EMPTY_LAYOUT_STATE_LOADING = 1
    private const val EMPTY_LAYOUT_STATE_EMPTY = 2
    private const val EMPTY_LAYOUT_STATE_ERROR = 3
  }
}
