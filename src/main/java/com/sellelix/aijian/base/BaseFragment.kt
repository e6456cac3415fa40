/*
 * Inflates the subclass layoutRes, registers with EventBus once the view exists and unregisters in
 * onDestroy, and manages one reusable progress dialog in the child fragment manager.
 */
package com.sellelix.aijian.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.Nullable
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.mq.kiddo.common.dialog.ProgressDialogFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment基类
 */
abstract class BaseFragment : Fragment() {
    private var progressDialogFragment: ProgressDialogFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutRes(), null)
    }

    override fun onViewCreated(view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The isRegistered check matters because onViewCreated runs again each time the view is
        // recreated, such as on return from the back stack, while the fragment stays registered
        // until onDestroy; EventBus throws on a second register.
        if (useEventBus() && !EventBus.getDefault().isRegistered(this)) {
            // 注册EventBus广播
            EventBus.getDefault().register(this)
        }
    }

    @LayoutRes
    open fun layoutRes(): Int {
        return 0
    }

    override fun onDestroy() {
        super.onDestroy()
        if (useEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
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
        // Guards against adding the same fragment twice on repeated calls.
        if (!fragment.isAdded) {
            fragment.show(childFragmentManager, message, false)
        }
    }

    fun dismissProgressDialog() {
        @Suppress("DEPRECATION")
        if (progressDialogFragment?.fragmentManager != null) {
            progressDialogFragment!!.dismiss()
        }
    }
}
