/*
 * Fills the clip slots of a video template with camera or album clips, then joins every template
 * clip into one video with FFmpeg and opens a preview. The template's fragment list is split two
 * ways: mSelectCacheData keeps all fragments in order, and mSelectData keeps only type 1
 * fragments, each remembering its position in the full list through index. Type 2 fragments get
 * their files from downloads started in getData, while type 1 slots are filled by albumClick
 * (driven by AddFragmentEvent) and cleared by the strip's delete buttons. When every slot has a
 * path, the next button runs startCompose, which writes the picks back by index, trims each type 1
 * clip, converts clips to ts, concatenates them, and hands the result to PreviewActivity from the
 * "concat" callback.
 */
package com.sellelix.aijian.ui.source.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.ConfirmDialog
import com.mq.kiddo.common.ext.showToast
import com.mq.kiddo.common.shape.ShapeFrameLayout
import com.mq.kiddo.common.util.LogUtil
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.network.RetrofitHelper
import com.sellelix.aijian.ui.source.event.AddFragmentEvent
import com.sellelix.aijian.ui.source.event.FragmentChangeEvent
import com.sellelix.aijian.ui.source.fragment.AlbumFragment
import com.sellelix.aijian.ui.source.fragment.CaptureFragment
import com.sellelix.aijian.ui.task.bean.Fragment
import com.sellelix.aijian.ui.task.bean.TemplateAssemble
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DownloadListener
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.FileUtils
import com.sellelix.aijian.util.PermissionInterceptor
import com.sellelix.aijian.util.QueryProcessor
import com.sellelix.aijian.util.click
import com.sellelix.aijian.util.clickWithTrigger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Hosts a capture tab and an album tab above a horizontal strip with one cell per type 1 slot.
 */
class SourceActivity : BaseVMActivity<BaseViewModel>() {
    /**
     * 0 for the capture tab and 1 for the album tab; getNextStateText words its prompt from this.
     */
    private var currentSelectedIndex = 0
    private var mAlbumFragment: AlbumFragment? = null
    /**
     * Created only by showFragment(0), so it is null until the capture tab is first shown and is
     * always reached with ?.
     */
    var mCaptureFragment: CaptureFragment? = null
    private var dialog: BaseDialog? = null
    /**
     * Backed directly by mSelectData, so path changes in that list appear after
     * notifyDataSetChanged.
     */
    private lateinit var mFragmentAdapter: BaseQuickAdapter<Fragment, BaseViewHolder>
    private var mTemplate: TemplateAssemble? = null
    /**
     * Passed on to PreviewActivity together with templateId.
     */
    private var mTaskId = ""//任务ID
    private var templateId = ""//模板ID
    /**
     * Holds only type 1 fragments; the strip position of each is its slot number, and its index
     * points back into mSelectCacheData.
     */
    private val mSelectData = mutableListOf<Fragment>() //选择的素材list
    /**
     * Every template fragment in template order; type 2 entries receive their path from getData.
     */
    private val mSelectCacheData = mutableListOf<Fragment>() //模板的全部片段list

    override fun beforeLayout() {
        super.beforeLayout()

    }

    override fun layoutRes(): Int {
        return R.layout.activity_source
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun useEventBus(): Boolean {
        return true
    }

    override fun initBar() {
        ImmersionBar.with(this).transparentStatusBar().fitsSystemWindows(true)
            .statusBarColor(R.color.black).statusBarDarkFont(false).keyboardEnable(false)
            .init()
    }

    override fun initView() {
        super.initView()
        // Without the "bundle" extra, mTemplate stays null and both lists stay empty.
        val bundleExtra = intent.getBundleExtra("bundle")
        mTemplate = bundleExtra?.getParcelable("data")
        mTaskId = intent.getStringExtra("taskId") ?: ""
        templateId = intent.getStringExtra("templateId") ?: ""
        mTemplate?.apply {
            // For example, types [2, 1, 1] give a cache list of three fragments and a slot list of
            // the last two, with index 1 and 2.
            fragmentList?.forEachIndexed { index, fragment ->
                mSelectCacheData.add(fragment)
                if (fragment.type == 1) {
                    fragment.index = index
                    mSelectData.add(fragment)
                }
            }
        }
        // The next button is not selected yet and the capture tab is current, so this shows the
        // shooting prompt with the slot count.
        getNextStateText()
        showFragment(0)
        findViewById<ImageView>(R.id.btn_close).click {
            // Asks for confirmation when capture is playing or at least one slot already has a
            // clip.
            if (mCaptureFragment?.isPlay() == true || getExistPathSize() > 0) {
                dialog = ConfirmDialog.newInstance().setMsg("确定要退出吗？").setOnConfirmClickListener {
                    dialog?.dismiss()
                    finish()
                }.show(supportFragmentManager)
            } else {
                finish()
            }
        }
        findViewById<LinearLayout>(R.id.container_take).click {
            showFragment(0)
        }
        findViewById<LinearLayout>(R.id.container_album).click {
            showFragment(1)
        }
        // isSelected is set only through getNextState, so taps do nothing until every slot has a
        // clip.
        findViewById<TextView>(R.id.btn_next).clickWithTrigger {
            if (findViewById<TextView>(R.id.btn_next).isSelected) {
                XXPermissions.with(this@SourceActivity)
                    .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                    .interceptor(PermissionInterceptor("文件管理权限用于下载预置镜头、图片视频查看存储等场景"))
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // A partial grant stops here; with no onDenied override, a denial
                            // simply leaves the user on this screen.
                            if (!allGranted) {
                                return
                            }
                            startCompose()
                        }
                    })
            }
        }
        initFragmentRv()
    }

    override fun onBackPressed() {
        // Same rule as the close button; the default back handling runs only inside the confirm
        // listener.
        if (mCaptureFragment?.isPlay() == true || getExistPathSize() > 0) {
            dialog = ConfirmDialog.newInstance().setMsg("确定要退出吗？").setOnConfirmClickListener({
                dialog?.dismiss()
                super.onBackPressed()
            }).show(
                supportFragmentManager
            )
        } else {
            super.onBackPressed()
        }
    }

    override fun initData() {
        super.initData()
        // Downloads start only after a full grant, and a denial closes the screen.
        XXPermissions.with(this).permission("android.permission.MANAGE_EXTERNAL_STORAGE")
            .interceptor(PermissionInterceptor("为实现素材导入/导出、提供视频剪辑功能、更换头像等场景中读取和写入相册内容，爱剪需要调用您的全部相册"))
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (!allGranted) {
                        return
                    }
                    getData()
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    finish()
                }
            })
    }

    /**
     * Each type 2 fragment maps to a file in the external cache named from its URL; an existing
     * file is reused, otherwise a download is started and the path is set only when it finishes. A
     * failed or unfinished download leaves the path unset.
     */
    private fun getData() {
        mSelectCacheData.forEach {
            if (it.type == 2) {
                val fileNameByUrl = FileUtils.getFileNameByUrl(it.url)
                val file = File(externalCacheDir, fileNameByUrl)
                if (!file.exists()) {
                    RetrofitHelper.download(it.url ?: "", file.absolutePath, object :
                        DownloadListener {
                        override fun onStart() {}

                        override fun onProgress(progress: Int) {

                        }

                        override fun onFinish(path: String) {
                            // The fragment gets the local target path, which is the same file the
                            // download was asked to write.
                            it.path = file.absolutePath
                            LogUtil.e("sssssssssssssssss   $path")
                        }

                        override fun onFail(errorInfo: String) {
                            LogUtil.e("sssssssssssssssss   $errorInfo")
                        }

                    })
                } else {
                    it.path = file.absolutePath
                }
            }

        }
    }

    private var composeJob: Job? = null
    fun startCompose() {
        // The dialog is closed only by the callback, on "concat" completion or on any stage's
        // error.
        showProgressDialog(null)
        mViewModel.viewModelScope.launch(Dispatchers.IO) {
            // Copies each slot's pick back into the full list through its stored index; for
            // example, the slot with index 2 writes into mSelectCacheData[2].
            mSelectData.forEach {
                mSelectCacheData[it.index].path = it.path.toString()
                mSelectCacheData[it.index].sourceType = it.sourceType
            }
            // The trimming and ts path rewrites below are made on these clones, not on the
            // fragments in mSelectCacheData.
            val cacheFragmentList = mutableListOf<Fragment>()
            mSelectCacheData.forEach {
                cacheFragmentList.add(it.clone())
            }
            cacheFragmentList.forEach {
                if (it.type == 1) {
                    // Trims from second 0 for the fragment's duration, so a 3 second slot passes
                    // "-t 3"; video is re-encoded with libx264 and audio is copied.
                    val originFile = it.path ?: ""
                    val newPath = File(
                        externalCacheDir,
                        "cut${System.currentTimeMillis()}${FileUtils.getFileName(originFile)}"
                    ).absolutePath
                    if (!File(newPath).exists()) {
                        // An argument list, so a path may contain spaces.
                        val cmdList = arrayOf(
                            "ffmpeg", "-ss", "0", "-t", "${it.duration}", "-i", "${it.path}", "-c:v", "libx264", "-c:a", "copy",
                            "-threads", "5", "-preset", "ultrafast", "-strict", "-2", newPath, "-y"
                        )
                        FFmpegCommand.runCmd(cmdList, callback("cut", null, null))
                    }
                    // The clone now points at the trimmed output, which the ts step reads next.
                    it.path = newPath
                }

            }

            // Receives all clones in template order: trimmed paths for type 1 and downloaded paths
            // for type 2.
            extracted(cacheFragmentList)
        }
    }

    // 先把片段转成 ts，再拼接成片
    private fun extracted(cacheFragmentList: MutableList<Fragment>) {
        // Every clip not already ending in ts gets a ts copy beside it by stream copy with the
        // h264_mp4toannexb filter, e.g. /c/cut1clip.mp4 becomes /c/cut1clip.ts; an existing ts
        // file is reused.
        cacheFragmentList.forEach {
            val originFile = it.path ?: ""
            val fileSuffixName = FileUtils.getFileSuffixName(originFile)
            if (fileSuffixName != "ts") {
                val f = it.path?.replace(".$fileSuffixName", ".ts")
                // A preset clip whose download has not finished, or failed, has no path yet.
                if (f == null) {
                    // The error path shows the failure toast and closes the progress dialog, and
                    // no concat is attempted.
                    callback("ts", null, null).onError(-1, "no path")
                    return
                }
                if (!File(f).exists()) {
                    val cmdList = arrayOf("ffmpeg", "-i", "${it.path}", "-c:v", "copy", "-c:a", "copy", "-bsf:v", "h264_mp4toannexb", f)
                    FFmpegCommand.runCmd(cmdList, callback("ts", null, null))
                }
                it.path = f
            }
        }
        // pathList holds only the type 1 clip paths for the preview, while inputPaths holds every
        // clip in template order for the concat step.
        val pathList = ArrayList<String?>()
        val inputPaths = mutableListOf<String>()
        cacheFragmentList.forEach {
            // A missing path is written as an empty entry.
            inputPaths.add(it.path ?: "")
            if (it.type == 1) {
                pathList.add(it.path ?: "")
            }
        }
        // Writes the concat input list naming every clip; an empty returned path stops here
        // without running FFmpeg.
        val commandFilePath = FileUtils.createInputFile(this, *inputPaths.toTypedArray())
        if (commandFilePath?.isEmpty() == true) {
            return
        }
        // The millisecond prefix gives each run its own output file in the external cache.
        val targetPath =
            "${externalCacheDir}${File.separator}${System.currentTimeMillis()}target.mp4"
        val cmdList = FFmpegUtils.concatVideo(commandFilePath, targetPath)
        // Only this call passes targetPath and pathList, so only the "concat" stage opens the
        // preview.
        FFmpegCommand.runCmd(cmdList, callback("concat", targetPath, pathList))
    }

    /**
     * Matches when the name contains at least one character between U+4E00 and U+9FA5.
     */
    fun hasChineseCharacter(fileName: String) = ".*[\\u4e00-\\u9fa5].*".toRegex().matches(fileName)

    /**
     * Builds one callback per FFmpeg run; msg tags the stage as "cut", "ts" or "concat".
     */
    private fun callback(
        msg: String,
        targetPath: String?,
        pathList: ArrayList<String?>?
    ): CommonCallBack {
        return (object : CommonCallBack() {
            override fun onStart() {
                Log.d("FFmpegCmd", "onStart")
            }


            override fun onComplete() {
                Log.d("FFmpegCmd", "onComplete")
                composeJob?.cancel()
                // UI work is moved to the main thread; only "concat" does anything here, and the
                // "cut" and "ts" completions only log.
                runOnUiThread {
                    when (msg) {
                        "concat" -> {
                            // Joins the copywriting of every template fragment in order with no
                            // separator, e.g. "Hi" and "there" give "Hithere".
                            var inputStr = ""
                            mTemplate?.fragmentList?.forEach {
                                inputStr += it.copywriting
                            }
                            dismissProgressDialog()
                            PreviewActivity.start(
                                this@SourceActivity,
                                targetPath ?: "",
                                mTaskId,
                                templateId,
                                pathList,
                                inputStr
                            )
                        }

                    }
                }
            }

            override fun onCancel() {
                Log.d("FFmpegCmd", "Cancel")
            }

            // Any stage's error shows the same toast and closes the dialog; the stages already
            // started are not stopped here.
            override fun onError(errorCode: Int, errorMsg: String) {
                Log.d("FFmpegCmd", "onError   $errorMsg")
                runOnUiThread {
                    showToast("合成失败")
                    dismissProgressDialog()
                }
            }

            override fun onProgress(progress: Int, pts: Long) {
                Log.d("FFmpegCmd", "onProgress   $progress")
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initFragmentRv() {
        findViewById<RecyclerView>(R.id.recyclerView_fragment).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mFragmentAdapter = object :
            BaseQuickAdapter<Fragment, BaseViewHolder>(R.layout.item_source_fragment, mSelectData) {
            override fun convert(holder: BaseViewHolder, item: Fragment) {
                // The first empty slot gets the highlighted background; this is -1 when all are
                // filled, so no cell is highlighted.
                val currentNeedFragment = getCurrentNeedFragmentIndex()
                val viewGray = holder.getView<TextView>(R.id.view_gray)
                if (holder.layoutPosition == currentNeedFragment) {
                    viewGray.setBackgroundResource(R.drawable.shape_source_fragment)
                } else {
                    viewGray.setBackgroundResource(R.drawable.shape_source_fragment_no)
                }
                // A filled slot shows its thumbnail through Glide and a delete button. An empty
                // slot shows its 1-based number and required seconds, e.g. position 0 with
                // duration 5 shows "1" and "5s".
                if (item.path != null && item.path!!.isNotEmpty()) {
                    Glide.with(this@SourceActivity).load(item.path).into(holder.getView<ImageView>(R.id.iv_data))
                    holder.setGone(R.id.tv_duration, true)
                    holder.setGone(R.id.tv_index, true)
                    holder.setGone(R.id.view_gray, true)
                    holder.setGone(R.id.btn_delete, false)
                } else {
                    holder.getView<ImageView>(R.id.iv_data).setImageDrawable(null)
                    holder.setGone(R.id.tv_duration, false)
                    holder.setGone(R.id.tv_index, false)
                    holder.setGone(R.id.view_gray, false)
                    holder.setGone(R.id.btn_delete, true)
                    holder.setText(R.id.tv_index, "${holder.layoutPosition + 1}")
                    holder.setText(R.id.tv_duration, "${item.duration}s")
                }
                // The listener is set again on each bind and reads holder.layoutPosition at click
                // time, so it acts on the cell's current slot.
                holder.getView<ShapeFrameLayout>(R.id.btn_delete).click {
                    val cPath = mSelectData[holder.layoutPosition].path
                    // Clearing the path makes the slot empty again, so it becomes the next one
                    // filled if it is the earliest empty slot.
                    mSelectData[holder.layoutPosition].path = ""
                    // Checked after clearing, so this is true only when another slot still uses
                    // the same file; the result is posted with that path.
                    val contain = checkContain(cPath ?: "")
                    EventBusUtil.post(FragmentChangeEvent(cPath ?: "", contain))
                    mFragmentAdapter.notifyDataSetChanged()
                    mCaptureFragment?.changeFragmentDesc(getCurrentNeedFragment())
                    // With at least one slot, a deletion always leaves one empty, so this turns
                    // the next button off.
                    findViewById<TextView>(R.id.btn_next).isSelected = getNextState()
                    getNextStateText()
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView_fragment).addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Gives the first cell 12dp on the left, the last cell 12dp on the right and 4dp
                // elsewhere; with a single cell, the first-cell branch wins and the right side
                // gets 4dp.
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val viewLayoutPosition =
                    layoutParams.viewLayoutPosition
                if (viewLayoutPosition == 0) {
                    outRect.left = AppUtils.dip2px(12.0f)
                    outRect.right = AppUtils.dip2px(4.0f)
                } else if (viewLayoutPosition == mSelectData.size - 1) {
                    outRect.left = AppUtils.dip2px(4.0f)
                    outRect.right = AppUtils.dip2px(12.0f)
                } else {
                    outRect.left = AppUtils.dip2px(4.0f)
                    outRect.right = AppUtils.dip2px(4.0f)
                }
            }

        })
        findViewById<RecyclerView>(R.id.recyclerView_fragment).adapter = mFragmentAdapter
    }

    /**
     * Each tab's fragment is created once and later shown or hidden rather than replaced, so it
     * keeps its state across tab switches; commitNow applies the change at once.
     */
    private fun showFragment(index: Int) {
        currentSelectedIndex = index
        when (index) {
            0 -> {
                setTabChange(index)
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // Hides whichever fragments exist before the chosen one is added or shown, so only
                // one is visible.
                hideFragment(fragmentTransaction)
                if (mCaptureFragment == null) {
                    mCaptureFragment = CaptureFragment()
                    fragmentTransaction.add(R.id.fragment_container, mCaptureFragment!!, "capture")
                } else {
                    fragmentTransaction.show(mCaptureFragment!!)
                }
                fragmentTransaction.commitNow()
            }

            1 -> {
                setTabChange(index)
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                hideFragment(fragmentTransaction)
                if (mAlbumFragment == null) {
                    mAlbumFragment = AlbumFragment()
                    fragmentTransaction.add(R.id.fragment_container, mAlbumFragment!!, "album")
                } else {
                    fragmentTransaction.show(mAlbumFragment!!)
                }
                fragmentTransaction.commitNow()
            }
        }
    }

    private fun setTabChange(index: Int) {
        when (index) {
            0 -> {
                findViewById<TextView>(R.id.tv_take).setTextColor(Color.parseColor("#FFFFFF"))
                findViewById<View>(R.id.view_take).visibility = View.VISIBLE
                // The inactive tab's text is white with an alpha of 0xB3, about 70 percent.
                findViewById<TextView>(R.id.tv_album).setTextColor(Color.parseColor("#B3FFFFFF"))
                findViewById<View>(R.id.view_album).visibility = View.INVISIBLE
            }

            1 -> {
                findViewById<TextView>(R.id.tv_album).setTextColor(Color.parseColor("#FFFFFF"))
                findViewById<View>(R.id.view_album).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_take).setTextColor(Color.parseColor("#B3FFFFFF"))
                findViewById<View>(R.id.view_take).visibility = View.INVISIBLE
            }
        }
        // Refreshes the prompt because its wording depends on the active tab.
        getNextStateText()
    }

    private fun hideFragment(fragmentTransaction: FragmentTransaction) {
        if (mCaptureFragment != null) {
            fragmentTransaction.hide(mCaptureFragment!!)
        }
        if (mAlbumFragment != null) {
            fragmentTransaction.hide(mAlbumFragment!!)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AddFragmentEvent) {
        // Delivered on the main thread, so the adapter and views can be touched directly.
        albumClick(event.multiModel)
    }

    @SuppressLint("NotifyDataSetChanged")
    @Synchronized
    fun albumClick(model: QueryProcessor.MultiModel) {
        LogUtil.e("sssssssssss    $model")
        // Without type 1 slots, picks are ignored.
        if (mSelectData.size == 0) return
        val currentNeedFragment = getCurrentNeedFragment()
        if (currentNeedFragment == null) {
            // Every slot is already filled, so the toast states the slot count as the limit.
            showToast("最多选择${mSelectData.size}张照片或视频")
            return
        }
        if (model.type == 1) {
            // Only videos are checked, with their duration in milliseconds; integer division makes
            // 4999 ms count as 4 s, which is rejected for a 5 second slot.
            if (model.duration!! / 1000 < currentNeedFragment.duration) {
                showToast("选择视频时，视频时长不能小于${currentNeedFragment.duration}秒")
                return
            }
        }
        // Fills the first empty slot; sourceType and originDuration travel with it into
        // startCompose.
        currentNeedFragment.path = model.path
        currentNeedFragment.sourceType = model.type
        model.duration?.run {
            currentNeedFragment.originDuration = this
        }
        mFragmentAdapter.notifyDataSetChanged()
        mCaptureFragment?.changeFragmentDesc(getCurrentNeedFragment())
        // The slot was just given this path, so this returns true here.
        val checkContain = checkContain(model.path!!)
        EventBusUtil.post(FragmentChangeEvent(model.path, checkContain))
        findViewById<TextView>(R.id.btn_next).isSelected = getNextState()
        getNextStateText()
    }

    /**
     * Returns true for an empty list, because all holds when there is nothing to test.
     */
    fun getNextState(): Boolean {
        return mSelectData.all { fragment ->
            fragment.path?.isNotEmpty() == true
        }
    }

    fun getNextStateText() {
        when {
            // A completed selection takes priority over the tab-specific prompt.
            findViewById<TextView>(R.id.btn_next).isSelected -> {
                findViewById<TextView>(R.id.tv_total).text = "选择完毕，点击下一步开始成片"
            }

            currentSelectedIndex == 0 -> {
                findViewById<TextView>(R.id.tv_total).text =
                    "请拍摄${mSelectData.size}段素材"
            }

            else -> {
                findViewById<TextView>(R.id.tv_total).text =
                    "请选择${mSelectData.size}段素材"
            }
        }
    }

    /**
     * The first slot whose path is null or empty, or null when all are filled.
     */
    fun getCurrentNeedFragment(): Fragment? {
        return mSelectData.find {
            it.path == null || it.path?.isEmpty() == true
        }
    }

    /**
     * Uses the same emptiness test as getCurrentNeedFragment but returns the position, or -1 when
     * every slot is filled.
     */
    fun getCurrentNeedFragmentIndex(): Int {
        var count = 0
        for (it in mSelectData) {
            if (it.path == null || it.path?.isEmpty() == true) {
                return count
            }
            count++
        }
        return -1
    }

    /**
     * The number of filled slots; above zero, leaving the screen asks for confirmation.
     */
    private fun getExistPathSize(): Int {
        return mSelectData.count {
            it.path != null && it.path?.isNotEmpty() == true
        }
    }

    fun checkContain(model: String): Boolean {
        // Exact string comparison against every slot's path.
        return mSelectData.any { it.path == model }
    }

}
