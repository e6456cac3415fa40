// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.listener;

/** objects are (title, player) as in the library. */
public interface VideoAllCallBack {
    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);
}
