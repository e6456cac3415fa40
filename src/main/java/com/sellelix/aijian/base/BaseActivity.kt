/*
 * Gives each activity a common setup: onCreate optionally registers with EventBus, calls
 * beforeLayout, inflates layoutRes, then styles the status bar and wires an optional toolbar, each
 * an overridable hook. One lazily created progress dialog is kept per activity and reused across
 * show and dismiss calls.
 */
package com.sellelix.aijian.base

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.gyf.immersionbar.ImmersionBar
import com.mq.kiddo.common.R
import com.mq.kiddo.common.dialog.ProgressDialogFragment
import com.sellelix.aijian.util.EventBusUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity : AppCompatActivity() {
    private var progressDialogFragment: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (useEventBus()) {
            // 注册EventBus广播
            EventBusUtil.register(this)
        }
        // Runs before setContentView so the portrait lock is requested before inflation; initBar
        // and initToolBar come after because they need the inflated views.
        beforeLayout()
        setContentView(layoutRes())
        initBar()
        initToolBar()
    }

    /**
     * 设置布局前需要做的事情
     */
    open fun beforeLayout() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * 初始化StatusBar
     */
    open fun initBar() {
        // The transparent branch omits fitsSystemWindows, so content can draw beneath the status
        // bar; otherwise content is padded below it and the bar takes the subclass colour.
        if (isTransparentBar()) {
            ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init()
        } else {
            ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(setStatusBarColor())
                .statusBarDarkFont(true)
                .init()
        }
    }

    /**
     * 子类需要设置状态栏颜色，更改setStatusBarColor()方法即可
     */
    @ColorRes
    protected open fun setStatusBarColor(): Int {
        return com.sellelix.aijian.R.color.common_white
    }

    /**
     * 返回true，表示状态栏没有底色，但是默认状态栏是会占位置的。没有底色意味着是透明的。
     * 如果希望图片能够填充到状态栏，可以在布局上面加一个View，高度为状态栏高度，用来占位
     */
    open fun isTransparentBar(): Boolean {
        return false
    }

    /**
     * Overrides must call super. When the layout has a toolbar view, it becomes the action bar and
     * its back arrow finishes the activity.
     */
    @CallSuper
    open fun initToolBar() {
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            toolbar.setNavigationIcon(com.sellelix.aijian.R.drawable.icon_arrow_back)
            toolbar.setNavigationOnClickListener { finish() }
            setToolbarTitle()
        }
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            // Hides the action bar's built-in title, so the tv_title view filled by
            // setToolbarTitle is the title that shows.
            supportActionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * 设置toolbar标题，Base中默认不做处理，子类可重写
     */
    protected open fun setToolbarTitle() {
    }

    protected open fun setToolbarTitle(title: String?) {
        // Does nothing when the layout has no tv_title view.
        findViewById<TextView>(R.id.tv_title)?.text = title
    }

    protected open fun setToolbarTitle(@StringRes resId: Int) {
        findViewById<TextView>(R.id.tv_title)?.setText(resId)
    }

    /**
     * 子类可重写
     */
    open fun useEventBus(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkChangeEvent(event: String) {
        // 网络状态发生变化
    }

    fun showProgressDialog(@StringRes message: Int?) {
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment.newInstance()
        }
        val fragment = progressDialogFragment!!
        // Skips show when the fragment is already added, so repeated calls do not add it twice.
        if (!fragment.isAdded) {
            fragment.show(supportFragmentManager, message, false)
        }
    }

    fun dismissProgressDialog() {
        // A dialog whose show is still pending has its fragment manager already; dismiss queues
        // its removal after the add.
        @Suppress("DEPRECATION")
        if (progressDialogFragment?.fragmentManager != null) {
            progressDialogFragment!!.dismiss()
        }
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = Configuration()
        configuration.setToDefaults()
        // Each lookup resets the configuration to defaults, so font scale stays 1 and text ignores
        // the system font-size setting.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    @LayoutRes
    abstract fun layoutRes(): Int

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtil.unregister(this)
    }

    override fun onBackPressed() {
        // moveTaskToBack(false) succeeds only for the task's root activity, which then goes to the
        // background instead of finishing; any other activity finishes as usual.
        if (!moveTaskToBack(false)) {
            super.onBackPressed()
        }
    }
}
