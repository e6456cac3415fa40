package com.sellelix.aijian.util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object EventBusUtil {
    /**
     * Registers only once, and only subscribers that declare a @Subscribe method (EventBus throws
     * for the others).
     */
    fun register(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (!bus.isRegistered(subscriber) && hasSubscribeMethod(subscriber.javaClass)) {
            bus.register(subscriber)
        }
    }

    fun unregister(subscriber: Any) {
        val bus = EventBus.getDefault()
        if (bus.isRegistered(subscriber)) bus.unregister(subscriber)
    }

    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    private fun hasSubscribeMethod(type: Class<*>): Boolean {
        var c: Class<*>? = type
        while (c != null) {
            val name = c.name
            if (name.startsWith("java.") || name.startsWith("javax.") ||
                name.startsWith("android.") || name.startsWith("androidx.")
            ) return false
            if (c.declaredMethods.any { it.isAnnotationPresent(Subscribe::class.java) }) return true
            c = c.superclass
        }
        return false
    }
}
