// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class GSYVideoManager {
    /** Leaves full screen if a player of this activity is in it; true when it did. */
    public static boolean backFromWindowFull(Context context) {
        if (!(context instanceof Activity)) return false;
        StandardGSYVideoPlayer player = findFull(((Activity) context).getWindow().getDecorView());
        if (player == null) return false;
        player.backFromFull();
        return true;
    }

    private static StandardGSYVideoPlayer findFull(View v) {
        if (v instanceof StandardGSYVideoPlayer && ((StandardGSYVideoPlayer) v).isIfCurrentIsFullscreen()) {
            return (StandardGSYVideoPlayer) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                StandardGSYVideoPlayer p = findFull(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
