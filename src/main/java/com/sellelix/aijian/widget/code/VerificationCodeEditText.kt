package com.sellelix.aijian.widget.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Digit-code input drawn as FIGURES boxes, one digit in each; the box to fill next is highlighted.
 * Reports every change and calls onInputCompleted once all digits are entered.
 */
class VerificationCodeEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), VerificationAction {

    companion object {
        const val FIGURES = 6
    }

    private var listener: VerificationAction.OnVerificationCodeChangedListener? = null
    private val density = resources.displayMetrics.density
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val box = RectF()

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(FIGURES))
        isCursorVisible = false
        isLongClickable = false
        background = null
    }

    override fun setOnVerificationCodeChangedListener(listener: VerificationAction.OnVerificationCodeChangedListener?) {
        this.listener = listener
    }

    // Also runs from TextView's constructor, before this class's fields are set.
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        val s = text ?: ""
        listener?.onVerCodeChanged(s, start, lengthBefore, lengthAfter)
        if (s.length == FIGURES && lengthAfter > 0) listener?.onInputCompleted(s)
        invalidate()
    }

    // Keeps the caret at the end, so digits are always typed and deleted in order.
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        val length = text?.length ?: return
        if (selStart != length || selEnd != length) setSelection(length)
    }

    override fun onDraw(canvas: Canvas) {
        val code = text?.toString() ?: ""
        val gap = 10 * density
        val left0 = paddingLeft.toFloat()
        val cell = (width - paddingLeft - paddingRight - gap * (FIGURES - 1)) / FIGURES
        val top = paddingTop + boxPaint.strokeWidth
        val bottom = height - paddingBottom - boxPaint.strokeWidth
        textPaint.textSize = textSize
        textPaint.color = currentTextColor
        val baseline = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        for (i in 0 until FIGURES) {
            val left = left0 + i * (cell + gap)
            box.set(left + boxPaint.strokeWidth, top, left + cell - boxPaint.strokeWidth, bottom)
            boxPaint.color = if (i == code.length && isFocused) Color.parseColor("#FF4D4F") else Color.parseColor("#DDDDDD")
            canvas.drawRoundRect(box, 4 * density, 4 * density, boxPaint)
            if (i < code.length) canvas.drawText(code[i].toString(), left + cell / 2, baseline, textPaint)
        }
    }
}
