// Stand-in for Toaster (com.github.getActivity:Toaster), not served by Maven Central.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.config.IToastStyle;

/** Shows texts as android.widget.Toast in the style given to init; long texts stay longer. Callable from any thread. */
@SuppressWarnings("deprecation")
public final class Toaster {
    private static Application application;
    private static IToastStyle<?> style;
    private static Toast current;

    private Toaster() {
    }

    public static void init(Application app) {
        init(app, null);
    }

    public static void init(Application app, IToastStyle<?> toastStyle) {
        application = app;
        style = toastStyle;
    }

    public static boolean isInit() {
        return application != null;
    }

    public static void show(int id) {
        checkInit();
        show(application.getString(id));
    }

    public static void show(CharSequence text) {
        checkInit();
        if (TextUtils.isEmpty(text)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
            return;
        }
        if (current != null) current.cancel();
        Toast toast = Toast.makeText(application, text, text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (style != null) {
            View view = style.createView(application);
            TextView message = view.findViewById(android.R.id.message);
            if (message != null) message.setText(text);
            toast.setView(view);
            // Offsets are fixed at 0 here, whereas the library's toast style also supplies x and y
            // offsets and margins, which it applies.
            toast.setGravity(style.getGravity(), 0, 0);
        }
        current = toast;
        toast.show();
    }

    private static void checkInit() {
        if (application == null) throw new IllegalStateException("Toaster has not been initialized");
    }
}
