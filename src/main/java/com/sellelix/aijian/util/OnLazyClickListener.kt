package com.sellelix.aijian.util

import android.view.View

interface OnLazyClickListener : View.OnClickListener {

    /**
     * Implementers put their click handling here instead of overriding onClick.
     */
    fun onLazyClick(v: View)

    // Forwards the click only when the view currently accepts clicks
    override fun onClick(v: View?) {
        if (v != null && v.clickEnable()) {
            onLazyClick(v)
        }
    }
}
