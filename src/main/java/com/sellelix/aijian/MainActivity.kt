/*
 * Hosts three tabs (task, video, mine) in one container and switches between them with fragment
 * transactions, driven either by the bottom RadioGroup or by an "index" extra on a new intent.
 * Each tab fragment is created the first time it is shown and added under a tag. After that it is
 * only hidden or shown, so its state survives tab switches. An upload-success event refreshes the
 * video and mine tabs and clears the external cache directory.
 */
package com.sellelix.aijian

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope

import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.mine.fragment.MineFragment
import com.sellelix.aijian.ui.source.event.UploadSuccessEvent
import com.sellelix.aijian.ui.task.fragment.TaskFragment
import com.sellelix.aijian.ui.video.fragment.VideoFragment
import com.sellelix.aijian.util.FileUtils

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseVMActivity<BaseViewModel>() {

    /**
     * Starts at 0 to match the task tab that initFragment shows first.
     */
    private var currentSelectedIndex = 0

    /**
     * Null until the tab is first shown, or until it is found again by tag after recreation.
     */
    private var mTaskFragment: TaskFragment? = null
    private var mVideoFragment: VideoFragment? = null
    private var mMineFragment: MineFragment? = null

    override fun isTransparentBar() = true

    override fun useEventBus(): Boolean = true

    /**
     * Runs on the main thread because it touches fragments; a tab that was never created is
     * skipped. The cache deletion is launched in lifecycleScope, so it is cancelled if the
     * activity is destroyed first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(uploadSuccessEvent: UploadSuccessEvent) {
        mVideoFragment?.refresh()
        mMineFragment?.refresh()
        lifecycleScope.launch {
            FileUtils.delete(externalCacheDir)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or missing extra falls back to tab 0; any index other than 0, 1 or 2
        // changes nothing.
        showFragment(intent?.getIntExtra("index", 0) ?: 0)
        setIntent(intent)
    }

    override fun layoutRes(): Int = R.layout.activity_main

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        super.initView()
        initFragment()
    }

    private fun initFragment() {
        // After recreation the fragment manager has restored the tabs already added.
        mTaskFragment = supportFragmentManager.findFragmentByTag("task") as TaskFragment?
        mVideoFragment = supportFragmentManager.findFragmentByTag("video") as VideoFragment?
        mMineFragment = supportFragmentManager.findFragmentByTag("mine") as MineFragment?
        showFragment(0)
        // Checking a button from code in setTabChange also fires this listener. setTabChange
        // stores the new index before checking the button, so that nested call returns early
        // instead of looping.
        findViewById<RadioGroup>(R.id.rg_tab).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb_task -> showFragment(0)
                R.id.rb_video -> showFragment(1)
                R.id.rb_mine -> showFragment(2)
            }
        }
    }

    /**
     * For each tab the steps are the same: sync the radio button, hide every existing tab, then
     * add or show the target, and commit synchronously so the fields and the fragment manager
     * agree before the next switch. Example: going from task to mine hides task, adds mine under
     * the tag "mine" on first use, and sets a white background. The other two tabs use bg_color.
     */
    private fun showFragment(index: Int) {
        when (index) {
            0 -> {
                setTabChange(index)
                val transaction = supportFragmentManager.beginTransaction()
                hideFragment(transaction)
                if (mTaskFragment == null) {
                    mTaskFragment = TaskFragment()
                    // The tag is what initFragment uses to find this instance again after
                    // recreation.
                    transaction.add(R.id.fragment_container, mTaskFragment!!, "task")
                } else {
                    transaction.show(mTaskFragment!!)
                }
                // commitNow applies the change immediately instead of queueing it.
                transaction.commitNow()
                findViewById<ConstraintLayout>(R.id.container_main).setBackgroundColor(resources.getColor(R.color.bg_color))
            }

            1 -> {
                setTabChange(index)
                val transaction = supportFragmentManager.beginTransaction()
                hideFragment(transaction)
                if (mVideoFragment == null) {
                    mVideoFragment = VideoFragment()
                    transaction.add(R.id.fragment_container, mVideoFragment!!, "video")
                } else {
                    transaction.show(mVideoFragment!!)
                }
                transaction.commitNow()
                findViewById<ConstraintLayout>(R.id.container_main).setBackgroundColor(resources.getColor(R.color.bg_color))
            }

            2 -> {
                setTabChange(index)
                val transaction = supportFragmentManager.beginTransaction()
                hideFragment(transaction)
                if (mMineFragment == null) {
                    mMineFragment = MineFragment()
                    transaction.add(R.id.fragment_container, mMineFragment!!, "mine")
                } else {
                    transaction.show(mMineFragment!!)
                }
                transaction.commitNow()
                findViewById<ConstraintLayout>(R.id.container_main).setBackgroundColor(Color.WHITE)
            }
        }
    }

    /**
     * Relies on the RadioGroup's children being RadioButtons in index order: 0 task, 1 video, 2
     * mine. Any other child causes a ClassCastException on the cast.
     */
    private fun setTabChange(index: Int) {
        if (index == currentSelectedIndex) return
        currentSelectedIndex = index
        val radioButton = findViewById<RadioGroup>(R.id.rg_tab).getChildAt(currentSelectedIndex) as RadioButton
        radioButton.isChecked = true
    }

    /**
     * Hides only the tabs created so far. The target tab is shown later in the same transaction,
     * so hiding it here first leaves it visible.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        mTaskFragment?.let {
            transaction.hide(it)
        }
        mVideoFragment?.let {
            transaction.hide(it)
        }
        mMineFragment?.let {
            transaction.hide(it)
        }
    }

    companion object {

        /**
         * go to home
         */
        @JvmStatic
        fun start(context: Context, index: Int) {
            // A new instance always opens tab 0, because initFragment ignores the extra. Only an
            // existing instance reached through onNewIntent uses the index.
            val intent = Intent(context, MainActivity::class.java)
                .putExtra("index", index)
            context.startActivity(intent)
        }
    }
}
