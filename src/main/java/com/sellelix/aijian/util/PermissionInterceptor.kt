package com.sellelix.aijian.util

import android.app.Activity
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.toast.Toaster

/**
 * Tells the user why (message) when the system is about to be asked, and on denial names the
 * denied permissions.
 */
class PermissionInterceptor(private val message: String) : IPermissionInterceptor {

    override fun launchPermissionRequest(
        activity: Activity, allPermissions: MutableList<String>, callback: OnPermissionCallback?
    ) {
        Toaster.show(message)
        super.launchPermissionRequest(activity, allPermissions, callback)
    }

    override fun deniedPermissionRequest(
        activity: Activity, allPermissions: MutableList<String>, deniedPermissions: MutableList<String>,
        doNotAskAgain: Boolean, callback: OnPermissionCallback?
    ) {
        super.deniedPermissionRequest(activity, allPermissions, deniedPermissions, doNotAskAgain, callback)
        val names = PermissionNameConvert.getPermissionString(activity, deniedPermissions)
        Toaster.show(
            if (doNotAskAgain) "${names}已被永久拒绝，请在系统设置中手动授予"
            else "授权失败，请正确授予$names"
        )
    }
}
