package com.sellelix.aijian.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

// Per view: the last accepted click (elapsedRealtime, -1 for none) and the minimum gap in ms.
private class Trigger(var lastTime: Long = -1L, var delay: Long = 600L)

private val triggers = WeakHashMap<View, Trigger>()

private val View.trigger: Trigger
    get() = triggers.getOrPut(this) { Trigger() }

/**
 * True for the first click and when the view's delay has passed since the last accepted one,
 * which this click then becomes.
 */
fun View.clickEnable(): Boolean {
    val now = SystemClock.elapsedRealtime()
    val t = trigger
    if (t.lastTime < 0 || now - t.lastTime >= t.delay) {
        t.lastTime = now
        return true
    }
    return false
}

@Suppress("UNCHECKED_CAST")
fun <T : View> T.click(block: (T) -> Unit) = setOnClickListener { block(it as T) }

/** Ignores clicks that come within time ms of the last accepted one. */
@Suppress("UNCHECKED_CAST")
fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    trigger.delay = time
    setOnClickListener { if (clickEnable()) block(it as T) }
}

/** The same click handler for several views; null views are skipped. */
fun click(vararg views: View?, block: (View) -> Unit) {
    views.forEach { it?.setOnClickListener { v -> block(v) } }
}
