/*
 * Records one video clip for the storyboard segment that the hosting SourceActivity currently
 * needs, using a CameraView in video mode. The start button can first run a 3 or 7 second
 * countdown, then records up to that segment's duration. The camera listener swaps the start and
 * progress buttons and shows cancel and confirm once the file is written. Confirm passes the
 * result to CapturePreviewActivity through a static field, while cancel or an AddFragmentEvent
 * resets the capture state. The timer, sound and facing toggles are refused while recording, but
 * flash is not.
 */
package com.sellelix.aijian.ui.source.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.CountDownTimer
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.ConfirmDialog
import com.mq.kiddo.common.ext.showToast
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMFragment
import com.sellelix.aijian.base.BaseViewModel
import com.sellelix.aijian.ui.source.activity.CapturePreviewActivity
import com.sellelix.aijian.ui.source.activity.SourceActivity
import com.sellelix.aijian.ui.source.event.AddFragmentEvent
import com.sellelix.aijian.ui.task.bean.Fragment
import com.sellelix.aijian.util.AppUtils
import com.sellelix.aijian.util.click
import com.sellelix.aijian.util.clickWithTrigger

import java.io.File

import kotlinx.android.synthetic.main.fragment_capture.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CaptureFragment : BaseVMFragment<BaseViewModel>() {

    /**
     * Countdown that runs before recording; onDestroy cancels it so its callbacks cannot reach the
     * views later.
     */
    private var mTimer: CountDownTimer? = null
    private var loadAnimation: Animation? = null
    /**
     * Indices match mTimeIndex % 3 and the durations 0, 3 and 7 seconds set in the ib_time
     * handler.
     */
    private val mTimeList = mutableListOf(
        R.drawable.ic_capture_time_0,
        R.drawable.ic_capture_time_3,
        R.drawable.ic_capture_time_7
    )
    /**
     * Kept so that a second tap on cancel while the dialog is added does not open another one.
     */
    private var mDeleteDialog: BaseDialog? = null
    private var mSound = true
    /**
     * True means the next tap turns the torch on; false means it turns it off.
     */
    private var mFlash = true
    /**
     * False makes the next tap select the back camera; true makes it select the front one.
     */
    private var mFace = false
    /**
     * Length of the current segment in seconds, used as the recording limit and in the
     * minimum-length toast; zero after a reset.
     */
    private var mNeedTime = 0
    /**
     * Set when a countdown starts and not cleared when it finishes, so later start taps are
     * ignored until resetCapture runs.
     */
    private var mIsTiming = false

    /**
     * 0 3 7
     */
    private var mTimeIndex = 0
    /**
     * Countdown length in seconds; zero starts recording at once.
     */
    private var mTimeDuration = 0
    /**
     * Last finished clip, or null when there is none yet or after a reset.
     */
    private var mResult: CapturePreviewActivity.PreviewData? = null


    override fun layoutRes() = R.layout.fragment_capture

    override fun initView() {
        super.initView()
        loadAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.source_anim)
        tv_fragment_desc.movementMethod = ScrollingMovementMethod.getInstance()
        // The current segment may be null, and changeFragmentDesc handles that.
        changeFragmentDesc((activity as SourceActivity).getCurrentNeedFragment())

        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE)
        // Ties opening and closing the camera to this fragment's lifecycle.
        camera.setLifecycleOwner(this)
        camera.mode = Mode.VIDEO
        camera.addCameraListener(Listener())
        if (!camera.isOpened) {
            camera.open()
        }

        btn_start.clickWithTrigger {
            captureVideo()
        }

        // The progress button only shows while recording, so a tap just reminds the user of the
        // required length.
        btn_progress.click {
            if (camera.isTakingPicture || camera.isTakingVideo) {
                requireContext().showToast("视频最少${mNeedTime}秒")
            }
        }

        ib_cancel.click {
            mDeleteDialog?.let {
                if (it.isAdded) {
                    return@click
                }
            }
            mDeleteDialog = ConfirmDialog.newInstance()
                .setMsg("确定要删除上一段视频？")
                .setOnConfirmClickListener {
                    resetCapture()
                    mDeleteDialog?.dismiss()
                }.show(childFragmentManager)
        }

        ib_confirm.click {
            // The preview screen reads the clip from this static field rather than from the
            // intent.
            CapturePreviewActivity.videoResult = mResult
            val intent = Intent(requireContext(), CapturePreviewActivity::class.java)
            startActivityForResult(intent, 101)
        }

        ib_time.click {
            if (!camera.isTakingPicture && !camera.isTakingVideo) {
                // Incrementing before the modulo means the first tap moves straight to the
                // 3-second timer.
                when (++mTimeIndex % 3) {
                    0 -> {
                        ib_time.setImageResource(mTimeList[0])
                        mTimeDuration = 0
                    }
                    1 -> {
                        ib_time.setImageResource(mTimeList[1])
                        mTimeDuration = 3
                    }
                    2 -> {
                        ib_time.setImageResource(mTimeList[2])
                        mTimeDuration = 7
                    }
                }
            } else {
                requireContext().showToast("录制中..")
            }
        }

        ib_sound.click {
            if (!camera.isTakingPicture && !camera.isTakingVideo) {
                // Only the flag changes here; startCamera applies it, which is why it is locked
                // during recording.
                if (mSound) {
                    ib_sound.setImageResource(R.drawable.ic_capture_audio_off)
                } else {
                    ib_sound.setImageResource(R.drawable.ic_capture_audio_on)
                }
                mSound = !mSound
            } else {
                requireContext().showToast("录制中..")
            }
        }

        ib_flash.click {
            // Applied to the camera at once, so it also works mid-recording.
            if (mFlash) {
                ib_flash.setImageResource(R.drawable.ic_capture_flash_on)
                camera.flash = Flash.TORCH
            } else {
                ib_flash.setImageResource(R.drawable.ic_capture_flash_off)
                camera.flash = Flash.OFF
            }
            mFlash = !mFlash
        }

        ib_face.click {
            if (!camera.isTakingPicture && !camera.isTakingVideo) {
                if (mFace) {
                    camera.facing = Facing.FRONT
                } else {
                    camera.facing = Facing.BACK
                }
                mFace = !mFace
            } else {
                requireContext().showToast("录制中..")
            }
        }
        iv_arrow.clickWithTrigger {
            iv_arrow.visibility = View.GONE
            showFragmentDesc()
        }
        iv_arrow_back.clickWithTrigger { hideFragmentDesc() }
    }

    private var showFragmentDescAnim: ObjectAnimator? = null
    private var hideFragmentDescAnim: ObjectAnimator? = null
    private fun showFragmentDesc() {
        // Animating to 0 brings the panel on screen; hideFragmentDesc moves it back to -260dp.
        showFragmentDescAnim = ObjectAnimator.ofFloat(container_fragment_desc, "translationX", 0f)
        showFragmentDescAnim?.duration = 300
        showFragmentDescAnim?.interpolator = AccelerateDecelerateInterpolator()
        showFragmentDescAnim?.start()
    }

    private fun hideFragmentDesc() {
        hideFragmentDescAnim = ObjectAnimator.ofFloat(
            container_fragment_desc,
            "translationX",
            AppUtils.dip2px(-260f).toFloat()
        )
        hideFragmentDescAnim?.duration = 300
        hideFragmentDescAnim?.interpolator = AccelerateDecelerateInterpolator()
        hideFragmentDescAnim?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            // The arrow returns only after the panel has slid away, while the show path hides it
            // at the click.
            override fun onAnimationEnd(animation: Animator) {
                iv_arrow.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        hideFragmentDescAnim?.start()
    }

    /**
     * Inner class so its callbacks can reach this fragment's views and fields.
     */
    private inner class Listener : CameraListener() {
        override fun onVideoTaken(result: VideoResult) {
            super.onVideoTaken(result)
            requireContext().showToast("录制完成")
            ib_cancel.visibility = View.VISIBLE
            ib_confirm.visibility = View.VISIBLE
            // Stores the configured maxDuration (the limit in milliseconds), not a measured
            // length, along with the file path.
            mResult = CapturePreviewActivity.PreviewData(
                result.maxDuration.toLong(),
                result.file.absolutePath
            )
        }

        override fun onVideoRecordingStart() {
            super.onVideoRecordingStart()
            ib_cancel.visibility = View.GONE
            ib_confirm.visibility = View.GONE
            btn_start.visibility = View.INVISIBLE
            btn_progress.visibility = View.VISIBLE
            // Passes the segment length in seconds to drive the progress display.
            btn_progress.setProgressTime(mNeedTime)
        }
    }

    /**
     * Returns the UI to its pre-recording state and clears mIsTiming so a new capture can start.
     */
    private fun resetCapture() {
        mNeedTime = 0
        mIsTiming = false
        mResult = null
        ib_cancel.visibility = View.GONE
        ib_confirm.visibility = View.GONE
        btn_start.visibility = View.VISIBLE
        btn_progress.visibility = View.INVISIBLE
    }

    private fun captureVideo() {
        // A tap during recording only repeats the minimum-length toast from the else branch.
        if (!camera.isTakingPicture && !camera.isTakingVideo) {
            val fragment = (activity as SourceActivity).getCurrentNeedFragment()
            // Null means every segment already has a clip.
            if (fragment == null) {
                requireContext().showToast("分镜已经添加，请进行合成操作")
                return
            }
            if (mIsTiming) return
            // Treated as seconds, since startCamera multiplies it by 1000.
            mNeedTime = fragment.duration.toInt()
            if (mTimeDuration != 0) {
                tv_time.visibility = View.VISIBLE
                mTimer = object : CountDownTimer(mTimeDuration * 1000L, 1000) {
                    override fun onFinish() {
                        tv_time.visibility = View.GONE
                        startCamera()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division plus one keeps the count from showing 0. For example,
                        // 2,400 ms left shows 3.
                        tv_time.text = "${millisUntilFinished / 1000 + 1}"
                        tv_time.startAnimation(loadAnimation)
                    }

                }.start()
                // Set after start(), so the check above blocks re-entry while the countdown runs.
                mIsTiming = true
            } else {
                tv_time.visibility = View.GONE
                startCamera()
                mIsTiming = false
            }
        } else {
            requireContext().showToast("视频最少${mNeedTime}秒")
        }
    }

    private fun startCamera() {
        // Audio is set just before takeVideo so the sound toggle takes effect for this clip.
        camera.setAudio(if (mSound) Audio.ON else Audio.OFF)
        // The timestamped name keeps each clip separate in the external cache, and the limit is in
        // milliseconds: a 5-second segment gives 5000.
        camera.takeVideo(
            File(
                requireContext().externalCacheDir,
                "capture_${System.currentTimeMillis()}.mp4"
            ), mNeedTime * 1000
        )
    }

    // ---------------------------------
    // - Event
    // ---------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AddFragmentEvent) {
        // Once a segment has been added, the screen clears the finished clip and waits for the
        // next one.
        resetCapture()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending countdown so onFinish cannot start the camera after destruction.
        mTimer?.cancel()
        mTimer = null
        loadAnimation?.cancel()
        loadAnimation = null
        showFragmentDescAnim?.cancel()
        showFragmentDescAnim = null
        hideFragmentDescAnim?.cancel()
        hideFragmentDescAnim = null
    }

    /**
     * True while the camera is taking either a picture or a video.
     */
    fun isPlay(): Boolean {
        return camera.isTakingPicture || camera.isTakingVideo
    }

    fun changeFragmentDesc(currentNeedFragment: Fragment?) {
        val desc = currentNeedFragment?.des
        // Without a description the arrow stays hidden, so the panel cannot be opened.
        if (!desc.isNullOrEmpty()) {
            iv_arrow.visibility = View.VISIBLE
            tv_fragment_desc.text = desc
        } else {
            iv_arrow.visibility = View.GONE
        }
    }

    /**
     * The screen uses the plain BaseViewModel, with no extra state of its own.
     */
    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }
}
