// Stand-in for Toaster (com.github.getActivity:Toaster), not served by Maven Central.
package com.hjq.toast.config;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/** Makes the toast's view; it must hold a TextView with id android.R.id.message. */
public interface IToastStyle<V extends View> {
    V createView(Context context);

    default int getGravity() {
        return Gravity.CENTER;
    }
}
