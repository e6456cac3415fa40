/*
 * Base activity that creates its ViewModel from viewModelClass in onCreate, then calls initView
 * and initData for subclasses.
 */
package com.sellelix.aijian.base

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider

abstract class BaseVMActivity<VM : BaseViewModel> : BaseActivity() {

    protected open lateinit var mViewModel: VM


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first so initView and initData can use mViewModel.
        initViewModel()
        initView()
        initData()
    }

    private fun initViewModel() {
        mViewModel = ViewModelProvider(this).get(viewModelClass())
    }

    /**
     * 二次 findViewById
     * or
     * fragment 操作
     */
    open fun initView() {

    }

    /**
     * initData
     */
    open fun initData() {

    }


    /**
     * activity的
     * @return Class<VM>
     */
    protected abstract fun viewModelClass(): Class<VM>

}
