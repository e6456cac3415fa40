/*
 * Runs the profile-editing screen: it loads the user's info, shows the avatar, nickname, gender
 * and birthday, and opens separate screens for editing the last three. A new avatar is picked from
 * the gallery or taken with the camera after a runtime permission check, and its file path is
 * stored in currentPhotoPath. The activity then asks the view model for an STS token, and the
 * token observer compresses that file and uploads it to Aliyun OSS. The upload callback sends the
 * returned URL as headPicUrl, and a successful change posts UserInfoChangeEvent, which this screen
 * answers by reloading the user info. currentPhotoPath must therefore be set before queryStsToken
 * is called.
 */
package com.sellelix.aijian.ui.mine.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup.MarginLayoutParams
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gyf.immersionbar.ImmersionBar
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.mq.kiddo.common.ext.showToast
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.mine.bean.UserInfoBean
import com.sellelix.aijian.ui.mine.event.UserInfoChangeEvent
import com.sellelix.aijian.ui.mine.fragment.PhotoPickerDialog
import com.sellelix.aijian.ui.mine.viewmodel.InfoViewModel
import com.sellelix.aijian.ui.source.bean.QuerySksTokenBean
import com.sellelix.aijian.util.AliyunUploadFile
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.DateUtils
import com.sellelix.aijian.util.EventBusUtil
import com.sellelix.aijian.util.PermissionInterceptor
import com.sellelix.aijian.util.PicUtils
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.click
import jp.wasabeef.glide.transformations.CropCircleWithBorderTransformation
import kotlinx.android.synthetic.main.activity_info.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class InfoActivity : BaseVMActivity<InfoViewModel>(), AliyunUploadFile.AliyunUploadView {
    private var photoPickerDialog: PhotoPickerDialog? = null
    /**
     * Written by createImageFile or the gallery result, and read later when the STS token arrives,
     * so it links the photo source to the upload.
     */
    private var currentPhotoPath: String = ""
    private var aliyunUploadFile: AliyunUploadFile? = null
    /**
     * Last loaded user info, kept so the edit screens can be opened with the current nickname,
     * gender and birthday.
     */
    private var mUser: UserInfoBean? = null

    override fun initBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        setToolbarTitle("编辑资料")
        // The toolbar's top margin is set to the status bar height so the toolbar sits just below
        // the status bar.
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val layoutParams = toolbar.layoutParams as MarginLayoutParams
        layoutParams.topMargin = statusBarHeight
        toolbar.layoutParams = layoutParams
        initClick()
        mViewModel.run {

            // A new token means an avatar was just picked or taken. A null token starts no upload.
            // The token is used once, so a recreated screen does not get it again.
            sksToken.observe(this@InfoActivity) {
                if (it != null) {
                    uploadToAliYun(currentPhotoPath, it)
                    sksToken.value = null
                }
            }
            // Shows a toast and broadcasts the change; onEvent below catches the same event and
            // reloads the profile.
            modifyInfo.observe(this@InfoActivity) {
                showToast("修改成功")
                EventBusUtil.post(UserInfoChangeEvent())
            }
            userInfoResult.observe(this@InfoActivity) {
                mUser = it

                // Both branches use the same circular crop with a 1dp white border.
                if (!it?.headPicUrl.isNullOrEmpty()) {
                    Glide.with(this@InfoActivity).load(it?.headPicUrl)
                        .apply(RequestOptions.bitmapTransform(CropCircleWithBorderTransformation(AppUtils.dip2px(1f), Color.WHITE))).into(iv_head)
                } else {
                    Glide.with(this@InfoActivity).load(R.drawable.shape_default_avatar)
                        .apply(RequestOptions.bitmapTransform(CropCircleWithBorderTransformation(AppUtils.dip2px(1f), Color.WHITE))).into(iv_head)
                }
                tv_nick.text = it?.username ?: ""

                // A null gender shows a grey placeholder. A gender of 1 shows "男" and 2 shows "女",
                // both in #666666. Any other value sets the darker colour but leaves the previous
                // text in place.
                if (it?.gender == null) {
                    tv_gender.text = "选择性别"
                    tv_gender.setTextColor(Color.parseColor("#CCCCCC"))
                } else {
                    tv_gender.setTextColor(Color.parseColor("#666666"))
                    if (it.gender == 1) {
                        tv_gender.text = "男"
                    } else if (it.gender == 2) {
                        tv_gender.text = "女"
                    }
                }
                // The birthday is formatted with the pattern yyyy-MM-dd; a null birthday shows a
                // grey placeholder instead.
                if (it?.birthday == null) {
                    tv_birth.text = "选择生日"
                    tv_birth.setTextColor(Color.parseColor("#CCCCCC"))
                } else {
                    tv_birth.setTextColor(Color.parseColor("#666666"))

                    tv_birth.text = DateUtils.getDateToString(it.birthday, "yyyy-MM-dd")
                }
            }
        }

    }

    override fun initData() {
        super.initData()
        // The response reaches the userInfoResult observer that initView registered.
        mViewModel.userInfo()
    }

    private fun initClick() {
        // The avatar image and its label both open the same photo picker.
        iv_head.click {
            changeAvatar()
        }
        tv_head.click {
            changeAvatar()
        }
        container_nick.click {
            ModifyNickActivity.start(this, mUser?.username)
        }
        container_gender.click {
            ModifyGenderActivity.start(this, mUser?.gender)
        }
        container_birth.click {
            ModifyBirthActivity.start(this, mUser?.birthday)
        }
    }

    /**
     * A new dialog is built on each tap and kept in photoPickerDialog so the listeners and result
     * callbacks can dismiss it.
     */
    private fun changeAvatar() {
        photoPickerDialog = PhotoPickerDialog.newInstance()
        photoPickerDialog?.onPickPhotoClickListener = (object :
            PhotoPickerDialog.OnPickPhotoClickListener {
            override fun onPickPhotoClick() {
                photoPickerDialog?.dismiss()
                XXPermissions.with(this@InfoActivity)
                    .permission(Permission.READ_MEDIA_IMAGES)
                    .interceptor(PermissionInterceptor("爱剪需要允许访问相册权限才能修改头像"))
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {

                            // If any requested permission was refused, the flow stops quietly and
                            // nothing is launched.
                            if (!all) {
                                return
                            }

                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            intent.type = "image/*"
                            activityForPickPhoto.launch(intent)

                        }
                    })
            }

        })
        photoPickerDialog?.onTakePhotoClickListener = (object : PhotoPickerDialog.OnTakePhotoClickListener {
            override fun onTakePhotoClick() {
                photoPickerDialog?.dismiss()
                XXPermissions.with(this@InfoActivity)
                    .permission(Permission.CAMERA)
                    .interceptor(PermissionInterceptor("爱剪需要访问您的相机才能拍摄照片"))
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, all: Boolean) {

                            if (!all) {
                                return
                            }
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // The camera only writes to the file passed in EXTRA_OUTPUT, so the
                            // file must exist first. If createImageFile throws, no camera is
                            // launched.
                            var photoFile: File? = null
                            try {
                                photoFile = createImageFile()
                            } catch (ex: IOException) {
                                // Error occurred while creating the File
                            }
                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // The authority string must match a FileProvider declared in the
                                // manifest, or getUriForFile throws.
                                val photoURI: Uri = FileProvider.getUriForFile(
                                    this@InfoActivity,
                                    "com.sellelix.aijian.fileprovider", photoFile
                                )
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                activityForTakePhoto.launch(intent)
                            }
                        }
                    })
            }
        })

        photoPickerDialog?.show(supportFragmentManager, "PHOTO")

    }


    /**
     * Result launchers are registered as property initialisers, so registration happens while the
     * activity is being created, as the Activity Result API requires.
     */
    private val activityForPickPhoto =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                // The content URI from the gallery is turned into a file path, because the
                // compression and upload steps take paths.
                currentPhotoPath = PicUtils.getPath(this, uri)
                photoPickerDialog?.dismiss()
                mViewModel.queryStsToken()
            }
        }

    private val activityForTakePhoto =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // No intent data is read here: the photo is already in the file that
                // createImageFile named in currentPhotoPath.
                PicUtils.addPicToAlum(this, currentPhotoPath)
                photoPickerDialog?.dismiss()
                mViewModel.queryStsToken()
            }
        }

    /**
     * Compresses the image into a file named userAvatar.jpg, then uploads it with the token's
     * temporary credentials, bucket and endpoint. The uploader is created on first use and reused
     * after that. Position 0 is passed through and comes back in UploadSuccess.
     */
    private fun uploadToAliYun(path: String, bean: QuerySksTokenBean) {
        PicUtils.compressImageToSD(this, path, "userAvatar.jpg", object : PicUtils.CompressListener {
            override fun onSuccess(file: File?) {
                if (aliyunUploadFile == null) {
                    aliyunUploadFile = AliyunUploadFile(this@InfoActivity)
                }
                aliyunUploadFile?.UploadFile(
                    this@InfoActivity, bean.accessKeyId, bean.accessKeySecret,
                    bean.securityToken, bean.bucket, bean.endpoint, bean.ossUrl,
                    file?.absolutePath, 0
                )

            }

            override fun onError() {
                // A failed compression only closes the progress dialog, and no upload is
                // attempted.
                dismissProgressDialog()
            }
        })
    }

    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image: File = File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )
        // Records the path as a side effect, which the take-photo result callback relies on.
        currentPhotoPath = image.absolutePath
        return image
    }

    override fun UploadSuccess(url: String?, position: Int) {
        // The uploaded object's URL becomes the new avatar.
        modifyInfo(url)
    }

    private fun modifyInfo(url: String?) {
        val map = hashMapOf<String, Any>()
        // The map carries only headPicUrl. A null URL falls back to Setting.headUrl.
        map["headPicUrl"] = url ?: Setting.headUrl

        mViewModel.modifyInfo(map)
    }

    override fun Uploaddefeated(error: String?) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(userInfoChangeEvent: UserInfoChangeEvent) {
        mViewModel.userInfo()
    }

    override fun layoutRes(): Int {
        return R.layout.activity_info
    }

    override fun viewModelClass(): Class<InfoViewModel> {
        return InfoViewModel::class.java
    }

    companion object {

        @JvmStatic
        fun start(context: Context, mUserInfo: UserInfoBean?) {
            val intent = Intent(context, InfoActivity::class.java)
            // The user info is passed as an extra under the key "userInfo".
            intent.putExtra("userInfo", mUserInfo)
            context.startActivity(intent)
        }
    }
}
