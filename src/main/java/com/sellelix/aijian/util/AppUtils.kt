package com.sellelix.aijian.util

import android.content.Context
import android.content.res.Resources

object AppUtils {
    /** versionName of the installed package, or "" when it cannot be read. */
    fun getAppVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /** dp to px with the screen density, rounded to the nearest pixel. */
    fun dip2px(dpValue: Float): Int =
        (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
