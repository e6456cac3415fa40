// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    private static int showType = 0;

    /** Scaling of the picture in the player (4 = fill and crop). */
    public static void setShowType(int type) { showType = type; }

    public static int getShowType() { return showType; }
}
