package com.mq.kiddo.common.dialog

import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes

/** Finds and caches the views of a dialog's layout. */
class ViewHolder(val convertView: View) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes viewId: Int): T? {
        var view = views.get(viewId)
        if (view == null) {
            view = convertView.findViewById(viewId) ?: return null
            views.put(viewId, view)
        }
        return view as T
    }

    fun setOnClickListener(@IdRes viewId: Int, listener: View.OnClickListener?) {
        getView<View>(viewId)?.setOnClickListener(listener)
    }
}
