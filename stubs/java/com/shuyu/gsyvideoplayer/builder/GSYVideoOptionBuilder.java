// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.builder;

import android.view.View;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/** Collects the options and hands them to a player in build(). */
public class GSYVideoOptionBuilder {
    private String url;
    private String title = "";
    private boolean cacheWithPlay, touchWiget = true, rotateViewAuto = true, lockLand, autoFullWithSize,
            showFullAnimation = true, needLockFull;
    private View thumbImageView;
    private VideoAllCallBack callBack;
    private GSYVideoProgressListener progressListener;
    private LockClickListener lockClickListener;

    public GSYVideoOptionBuilder setUrl(String url) { this.url = url; return this; }

    public GSYVideoOptionBuilder setVideoTitle(String title) { this.title = title; return this; }

    public GSYVideoOptionBuilder setCacheWithPlay(boolean v) { cacheWithPlay = v; return this; }

    public GSYVideoOptionBuilder setIsTouchWiget(boolean v) { touchWiget = v; return this; }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean v) { rotateViewAuto = v; return this; }

    public GSYVideoOptionBuilder setLockLand(boolean v) { lockLand = v; return this; }

    public GSYVideoOptionBuilder setAutoFullWithSize(boolean v) { autoFullWithSize = v; return this; }

    public GSYVideoOptionBuilder setShowFullAnimation(boolean v) { showFullAnimation = v; return this; }

    public GSYVideoOptionBuilder setNeedLockFull(boolean v) { needLockFull = v; return this; }

    public GSYVideoOptionBuilder setThumbImageView(View view) { thumbImageView = view; return this; }

    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack cb) { callBack = cb; return this; }

    public GSYVideoOptionBuilder setGSYVideoProgressListener(GSYVideoProgressListener l) { progressListener = l; return this; }

    public GSYVideoOptionBuilder setLockClickListener(LockClickListener l) { lockClickListener = l; return this; }

    public void build(StandardGSYVideoPlayer player) {
        if (thumbImageView != null) player.setThumbImageView(thumbImageView);
        player.setIsTouchWiget(touchWiget);
        player.setRotateViewAuto(rotateViewAuto);
        player.setLockLand(lockLand);
        player.setAutoFullWithSize(autoFullWithSize);
        player.setShowFullAnimation(showFullAnimation);
        player.setNeedLockFull(needLockFull);
        player.setVideoAllCallBack(callBack);
        player.setGSYVideoProgressListener(progressListener);
        player.setLockClickListener(lockClickListener);
        player.setUp(url, cacheWithPlay, title);
    }
}
