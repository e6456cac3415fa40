/*
 * Shows a three-column grid of images loaded through PicViewModel and returns the tapped image's
 * path to the caller as the "data" extra with RESULT_OK. initView wires the close button, builds
 * the grid and then observes allDataResult, while initData asks the view model to load. The
 * adapter reads mDatas directly, so the observer adds to that same list and then tells the adapter
 * that the data changed.
 */
package com.sellelix.aijian.ui.source.activity

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.source.viewmodel.PicViewModel
import com.sellelix.aijian.util.GlideImageLoader
import com.sellelix.aijian.util.QueryProcessor
import com.sellelix.aijian.util.click

class PicActivity : BaseVMActivity<PicViewModel>() {
    /**
     * Backing list shared with mAdapter by reference; its positions match adapter positions, which
     * the click handler relies on.
     */
    private val mDatas: ArrayList<QueryProcessor.MultiModel> = ArrayList()
    private lateinit var mAdapter: BaseQuickAdapter<QueryProcessor.MultiModel, BaseViewHolder>

    override fun layoutRes(): Int {
        return R.layout.activity_pic

    }

    override fun viewModelClass(): Class<PicViewModel> {
        return PicViewModel::class.java

    }

    override fun initBar() {
        ImmersionBar.with(this).transparentStatusBar().fitsSystemWindows(true).statusBarColor(R.color.black).statusBarDarkFont(false).keyboardEnable(false).init()
    }

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.btn_close).click {
            finish()
        }
        // Called before the observer is registered so that the lateinit adapter exists by the time
        // results arrive.
        initRv()
        mViewModel.allDataResult.observe(this) {
            if (it != null) {
                // only items of type 0 are shown here
                mDatas.addAll(it.filter { it.type == 0 })
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun initData() {
        super.initData()
        mViewModel.getAllData(this)
    }

    private fun initRv() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@PicActivity, 3)
            mAdapter = object : BaseQuickAdapter<QueryProcessor.MultiModel, BaseViewHolder>(R.layout.item_source_album, mDatas) {
                override fun convert(holder: BaseViewHolder, item: QueryProcessor.MultiModel) {
                    // The selection overlay and check icon stay hidden unless the item is marked
                    // selected.
                    holder.setGone(R.id.view_select, !item.isSelect)
                    holder.setGone(R.id.iv_select, !item.isSelect)
                    GlideImageLoader.displayImage(
                        this@PicActivity,
                        item.path,
                        holder.getView(R.id.source_album_content)
                    )
                }
            }
            // A tap returns the path at the same position in mDatas to the caller and closes the
            // screen.
            mAdapter.setOnItemClickListener { adapter, view, position ->
                setResult(Activity.RESULT_OK, Intent().putExtra("data", mDatas[position].path))
                finish()
            }
            adapter = mAdapter
        }
    }
}
