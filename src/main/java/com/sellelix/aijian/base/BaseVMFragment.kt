/*
 * Base fragment that builds its ViewModel after the view is created and maps its showLoading
 * signal to the progress dialog. It then calls initView and initData, and runs lazyLoadData once,
 * on the first onResume.
 */
package com.sellelix.aijian.base

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider

/**
 * 从父类优化步骤
 * 1. 声明可操作的 Vm
 * 2. 实现 viewModelClass
 */

abstract class BaseVMFragment<VM : BaseViewModel> : BaseFragment() {

    protected lateinit var mViewModel: VM
    var lazyLoaded = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must precede the observer and initView, because both read the lateinit mViewModel.
        initViewModel()
        // True shows the progress dialog and false dismisses it; the observer stops with the
        // view's lifecycle.
        mViewModel.showLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProgressDialog(null)
            } else {
                dismissProgressDialog()
            }
        }
        initView()
        initData()

    }

    /********************子类实现*****************************/

    /**
     * 二次 findViewById
     * or
     * fragment 操作
     */
    open fun initView() {

    }

    /**
     * 懒加载
     */
    open fun lazyLoadData() {

    }
    override fun onResume() {
        super.onResume()
        // The flag is set after the call, so lazyLoadData runs only on the first resume of this
        // fragment instance, not on later resumes.
        if (!lazyLoaded) {
            lazyLoadData()
            lazyLoaded=true
        }
    }

    /**
     * initData
     */
    open fun initData() {

    }

    /**
     * @return Class<VM>
     */
    abstract fun viewModelClass(): Class<VM>

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(viewModelClass())
    }
    /***********************子类实现**********************************/




}
