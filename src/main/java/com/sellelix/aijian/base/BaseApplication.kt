/*
 * Keeps a static handle to the Application and uses activity lifecycle callbacks to add each
 * activity to ActivityManager when created and remove it when destroyed, then runs init.
 */
package com.sellelix.aijian.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mq.kiddo.common.manage.ActivityManager

open class BaseApplication : Application() {

    companion object {
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var application: Application
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        registerLifecycleCallbacks()
        // init runs only after application is set and the callbacks are registered.
        init()
    }
    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                ActivityManager.getInstance().addActivity(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                ActivityManager.getInstance().removeActivity(activity)
            }
        })
    }

    protected fun init(){
    }
}
