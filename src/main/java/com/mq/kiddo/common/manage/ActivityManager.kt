package com.mq.kiddo.common.manage

import android.app.Activity

/** Keeps the created, not yet destroyed activities in creation order. */
class ActivityManager private constructor() {
    private val activities = mutableListOf<Activity>()

    /** The most recently added activity that is not finishing, or null. */
    val topActivity: Activity?
        get() = synchronized(activities) { activities.lastOrNull { !it.isFinishing } }

    fun addActivity(activity: Activity) = synchronized(activities) {
        activities.remove(activity)
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) = synchronized(activities) { activities.remove(activity) }

    /** Finishes every kept activity. */
    fun removeAllActivity() {
        val all = synchronized(activities) { activities.toList().also { activities.clear() } }
        all.forEach { if (!it.isFinishing) it.finish() }
    }

    companion object {
        private val instance = ActivityManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
