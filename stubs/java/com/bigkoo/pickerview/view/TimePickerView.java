// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView), not served by Maven Central; built on android.app.DatePickerDialog.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final DatePickerDialog dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener, Calendar date, Calendar start, Calendar end,
                          boolean cancelable) {
        Calendar initial = (Calendar) (date != null ? date : Calendar.getInstance()).clone();
        if (start != null && initial.before(start)) initial.setTimeInMillis(start.getTimeInMillis());
        if (end != null && initial.after(end)) initial.setTimeInMillis(end.getTimeInMillis());
        // Only year, month and day are picked here, with hours, minutes and seconds kept from the
        // initial date. The library's own wheel picker can also show hour, minute and second
        // columns.
        dialog = new DatePickerDialog(context, (picker, year, month, day) -> {
            Calendar chosen = (Calendar) initial.clone();
            chosen.set(year, month, day);
            if (listener != null) listener.onTimeSelect(chosen.getTime(), picker);
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        if (start != null) dialog.getDatePicker().setMinDate(start.getTimeInMillis());
        if (end != null) dialog.getDatePicker().setMaxDate(end.getTimeInMillis());
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** The framework dialog underneath, for tests and callers that need it. */
    public DatePickerDialog getDialog() {
        return dialog;
    }
}
