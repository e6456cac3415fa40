package com.sellelix.aijian

import android.os.Looper
import android.view.View
import com.sellelix.aijian.ui.login.activity.LoginActivity
import com.sellelix.aijian.util.Setting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstRunAgreementAcceptedOpensLogin() {
        assertTrue(Setting.isFirst)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.btn_ok)!!.performClick()

        assertFalse(Setting.isFirst)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
