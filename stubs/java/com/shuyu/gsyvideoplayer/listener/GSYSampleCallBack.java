// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.listener;

/** Adapter: override only what is needed. */
public class GSYSampleCallBack implements VideoAllCallBack {
    @Override public void onPrepared(String url, Object... objects) {}

    @Override public void onAutoComplete(String url, Object... objects) {}

    @Override public void onComplete(String url, Object... objects) {}

    @Override public void onPlayError(String url, Object... objects) {}

    @Override public void onEnterFullscreen(String url, Object... objects) {}

    @Override public void onQuitFullscreen(String url, Object... objects) {}
}
