package com.mq.kiddo.common.shape

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A plain LinearLayout; its shape comes from android:background in layouts. */
class ShapeLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
