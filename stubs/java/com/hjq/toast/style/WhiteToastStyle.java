// Stand-in for Toaster (com.github.getActivity:Toaster), not served by Maven Central.
package com.hjq.toast.style;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.hjq.toast.config.IToastStyle;

/** Dark text on a white rounded card. */
public class WhiteToastStyle implements IToastStyle<TextView> {
    @Override
    public TextView createView(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setId(android.R.id.message);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xBB000000);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setPadding((int) (24 * dp), (int) (13 * dp), (int) (24 * dp), (int) (13 * dp));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFEAEAEA);
        bg.setCornerRadius(10 * dp);
        view.setBackground(bg);
        view.setMaxLines(5);
        return view;
    }
}
