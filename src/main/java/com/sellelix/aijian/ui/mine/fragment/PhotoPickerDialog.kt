/*
 * Shows a full-width panel at the bottom of the screen with two photo actions and a cancel button.
 * The caller creates it with newInstance, sets the two listener fields and then shows it. An
 * action tap only calls its listener and leaves the dialog open. Cancel, a tap outside or back
 * dismisses it. The listeners are plain fields, so a recreated dialog starts with both null and
 * its action taps do nothing.
 */
package com.sellelix.aijian.ui.mine.fragment

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.sellelix.aijian.R

class PhotoPickerDialog : DialogFragment() {

    var onPickPhotoClickListener: OnPickPhotoClickListener? = null
    var onTakePhotoClickListener: OnTakePhotoClickListener? = null

    companion object {
        fun newInstance(): PhotoPickerDialog {
            return PhotoPickerDialog()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, and the title feature must be
        // requested before its content view is set, which happens after this method returns.
        dialog?.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            setCancelable(true)
            window?.let { w ->
                w.decorView.setPadding(0, 0, 0, 0)
                val lp = w.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                lp.gravity = Gravity.BOTTOM
                w.setBackgroundDrawableResource(R.color.transparent)
                w.setWindowAnimations(R.style.Dialog_Pop_From_Bottom)
                // Changes to lp take effect only once written back to the window.
                w.attributes = lp
            }
        }
        val view = inflater.inflate(R.layout.dialog_photo_pick, null)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        view.findViewById<TextView>(R.id.tv_pick_photo)
            .setOnClickListener {
                onPickPhotoClickListener?.onPickPhotoClick()
            }
        view.findViewById<TextView>(R.id.tv_take_photo)
            .setOnClickListener {
                onTakePhotoClickListener?.onTakePhotoClick()
            }

        view.findViewById<TextView>(R.id.tv_cancel)
            .setOnClickListener {
                dismiss()
            }
    }

    interface OnPickPhotoClickListener {
        fun onPickPhotoClick()
    }

    interface OnTakePhotoClickListener {
        fun onTakePhotoClick()
    }


}
