// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.utils;

import java.util.Locale;

public class CommonUtil {
    /** 65000 -> "01:05", 3725000 -> "1:02:05". */
    public static String stringForTime(long milliseconds) {
        long total = Math.max(0, milliseconds) / 1000;
        long h = total / 3600, m = total / 60 % 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
