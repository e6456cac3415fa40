package com.sellelix.aijian.widget.code

interface VerificationAction {

    fun setOnVerificationCodeChangedListener(listener: OnVerificationCodeChangedListener?)

    interface OnVerificationCodeChangedListener {
        /** Every change of the text, with TextWatcher.onTextChanged's arguments. */
        fun onVerCodeChanged(s: CharSequence, start: Int, before: Int, count: Int)

        /** The configured number of digits has been entered. */
        fun onInputCompleted(s: CharSequence)
    }
}
