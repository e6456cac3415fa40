/*
 * Robolectric tests for the profile-info screen, run against TestServer. Each test logs in with
 * its own mobile number, opens InfoActivity and waits for the server-loaded nick before acting.
 * The avatar tests go through the same path: photo picker, permission request, manual grant, a
 * simulated camera or album result, then the success toast. The third test opens the nick, gender
 * and birthday editors from the intents InfoActivity starts, saves in each, and checks the new
 * value on InfoActivity. FileProvider's static root cache is cleared before every test so each
 * test's external files directory is resolved again.
 */
package com.sellelix.aijian.ui.mine

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.sellelix.aijian.R
import com.sellelix.aijian.TestServer
import com.sellelix.aijian.TestServer.waitFor
import com.sellelix.aijian.ui.mine.activity.InfoActivity
import com.sellelix.aijian.ui.mine.activity.ModifyBirthActivity
import com.sellelix.aijian.ui.mine.activity.ModifyGenderActivity
import com.sellelix.aijian.ui.mine.activity.ModifyNickActivity
import com.sellelix.aijian.util.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class InfoTest {
    companion object {
        /**
         * Reads TestServer.server once before any test in the class runs; the value itself is
         * discarded.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TestServer.server
        }
    }

    /** FileProvider keeps its roots in a static cache; each test has its own external files directory. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Runs every task already queued on the main looper, so posted UI work such as showing a
     * dialog or a fragment happens before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Logs in, then builds InfoActivity through setup. It returns once the nick shows the default
     * name, which is "用户" plus the last four digits of the number (for example 17700170011 gives
     * 用户0011). Distinct numbers keep the server-side profiles of different tests apart.
     */
    private fun openInfo(mobile: String): InfoActivity {
        TestServer.login(mobile)
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        waitFor { info.findViewById<TextView>(R.id.tv_nick)!!.text == "用户" + mobile.takeLast(4) }
        return info
    }

    /** Taps the avatar, then [option] in the photo picker. */
    private fun choose(info: InfoActivity, option: Int) {
        info.findViewById<View>(R.id.iv_head)!!.performClick()
        // The picker is a DialogFragment, and its transaction only runs when the looper idles, so
        // the lookup by tag "PHOTO" must come after this.
        idle()
        (info.supportFragmentManager.findFragmentByTag("PHOTO") as DialogFragment).dialog!!.findViewById<View>(option)!!.performClick()
        idle()
    }

    @Test
    fun cameraAvatarIsCompressedUploadedAndSaved() {
        val info = openInfo("17700170011")
        choose(info, R.id.tv_take_photo)
        // The explanation toast is already shown before any permission result comes in.
        assertEquals("爱剪需要访问您的相机才能拍摄照片", ShadowToast.getTextOfLatestToast())
        val ask = shadowOf(info).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // Robolectric shows no system permission dialog. The grant is recorded on the shadow
        // application and the result is delivered to the activity by hand, using the request code
        // the activity asked with.
        shadowOf(info.application).grantPermissions(Manifest.permission.CAMERA)
        info.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        // The capture intent carries the output Uri; the test writes a 2560×1920 JPEG into it,
        // standing in for what a camera app would write.
        val camera = shadowOf(info).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        info.contentResolver.openOutputStream(output)!!.use { ImageIO.write(BufferedImage(2560, 1920, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        // The result data is null because the photo was written to the EXTRA_OUTPUT Uri, not
        // returned in the intent.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null)

        waitFor { ShadowToast.getTextOfLatestToast() == "修改成功" }
        // Reads the saved avatar URL back from the server's user info, not from the screen.
        val url = TestServer.post("api/user/info", emptyMap<String, Any>())["data"].asJsonObject["headPicUrl"].asString
        assertTrue(url, url.startsWith(TestServer.server.url() + "aijian-video/"))
        val avatar = ImageIO.read(URL(url)) // as stored
        // The stored image is half the camera size on each side: 2560×1920 becomes 1280×960,
        // keeping the 4:3 ratio.
        assertEquals(1280 to 960, avatar.width to avatar.height)
    }

    @Test
    fun albumAvatarAsksToReadImages() {
        val info = openInfo("17700170012")
        // Adds an external storage directory so getExternalFilesDir returns a place to write the
        // picked image.
        ShadowEnvironment.addExternalDir("sdcard")
        choose(info, R.id.tv_pick_photo)
        val ask = shadowOf(info).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), ask.requestedPermissions.toList())
        // The permission request is itself recorded as a started-for-result intent with this
        // action. It must be taken from the queue here so the album intent is the next one.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(info).nextStartedActivityForResult.intent.action)
        shadowOf(info.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        info.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val album = shadowOf(info).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, album.action)
        val picked = File(info.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "album.jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked)
        // The authority must match the app's provider. Because the roots cache was cleared, the
        // provider resolves this test's external files directory.
        val uri = FileProvider.getUriForFile(info, "com.sellelix.aijian.fileprovider", picked)
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, Intent().setData(uri))

        waitFor { ShadowToast.getTextOfLatestToast() == "修改成功" }
    }

    @Test
    fun nickGenderAndBirthdaySavedAndShown() {
        val info = openInfo("17700170013")
        fun text(id: Int) = info.findViewById<TextView>(id)!!.text.toString()
        // Before any edit, gender and birthday show their placeholder prompts.
        assertEquals(listOf("选择性别", "选择生日"), listOf(text(R.id.tv_gender), text(R.id.tv_birth)))

        info.findViewById<View>(R.id.container_nick)!!.performClick()
        // The intent InfoActivity just started is used to build ModifyNickActivity, as if the
        // system had launched it.
        val nick = Robolectric.buildActivity(ModifyNickActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        val edit = nick.findViewById<EditText>(R.id.edit_nick)!!
        val counter = nick.findViewById<TextView>(R.id.tv_num)!!
        // The counter is text length over a 16 maximum: "用户0013" has 6 characters, giving 6/16.
        assertEquals("用户0013" to "6/16", edit.text.toString() to counter.text.toString())
        // Clearing empties the field, resets the counter and hides the clear icon itself.
        nick.findViewById<View>(R.id.iv_clear)!!.performClick()
        assertEquals("0/16", counter.text.toString())
        assertEquals(View.INVISIBLE, nick.findViewById<View>(R.id.iv_clear)!!.visibility)
        nick.findViewById<View>(R.id.btn_save)!!.performClick()
        idle()
        // Saving an empty nick is refused with a toast, and the editor stays open.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        assertFalse(nick.isFinishing)
        // " 小剪 " counts as 4 characters, spaces included, yet InfoActivity later shows "小剪"
        // without them.
        edit.setText(" 小剪 ")
        assertEquals("4/16", counter.text.toString())
        nick.findViewById<View>(R.id.btn_save)!!.performClick()
        waitFor { nick.isFinishing && text(R.id.tv_nick) == "小剪" }

        info.findViewById<View>(R.id.container_gender)!!.performClick()
        val gender = Robolectric.buildActivity(ModifyGenderActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        // Picks the 女 option before saving.
        gender.findViewById<View>(R.id.container_nv)!!.performClick()
        gender.findViewById<View>(R.id.btn_save)!!.performClick()
        waitFor { gender.isFinishing && text(R.id.tv_gender) == "女" }

        info.findViewById<View>(R.id.container_birth)!!.performClick()
        val birth = Robolectric.buildActivity(ModifyBirthActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        // With no birthday saved yet, the editor starts on today's date.
        assertEquals(DateUtils.getDateToString(System.currentTimeMillis(), "yyyy-MM-dd"), birth.findViewById<TextView>(R.id.tv_birth)!!.text.toString())
        birth.findViewById<View>(R.id.container_birth)!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month argument is zero-based, so 4 is May and the field then reads 1990-05-20.
        picker.updateDate(1990, 4, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1990-05-20", birth.findViewById<TextView>(R.id.tv_birth)!!.text.toString())
        birth.findViewById<View>(R.id.btn_save)!!.performClick()
        waitFor { birth.isFinishing && text(R.id.tv_birth) == "1990-05-20" }
        // The birthday save ends with 保存成功, while the avatar flow ends with 修改成功.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
    }
}
