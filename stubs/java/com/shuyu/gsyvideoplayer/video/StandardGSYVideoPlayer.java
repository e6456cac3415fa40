// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Player view: shows the thumb view, the subclass's getLayoutId() layout and a start control. startPlayLogic probes the
 * media's duration with ffprobe on a worker thread, then on the main looper reports onPrepared and
 * runs a play clock that reports progress every second and onAutoComplete at the end.
 */
public class StandardGSYVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0, CURRENT_STATE_PREPAREING = 1, CURRENT_STATE_PLAYING = 2,
            CURRENT_STATE_PAUSE = 5, CURRENT_STATE_AUTO_COMPLETE = 6, CURRENT_STATE_ERROR = 7;
    private static final long TICK_MS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String url, title = "";
    private boolean cacheWithPlay, touchWiget = true, rotateViewAuto = true, lockLand, autoFullWithSize,
            showFullAnimation = true, needLockFull, fullscreen;
    private View thumb;
    private final ImageView startButton;
    private VideoAllCallBack callBack;
    private GSYVideoProgressListener progressListener;
    private LockClickListener lockClickListener;
    private int state = CURRENT_STATE_NORMAL, generation;
    private long duration, position, clockStart;
    private final Runnable tick = this::onTick;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        if (getLayoutId() != 0) inflate(context, getLayoutId(), this);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(v -> {
            if (state != CURRENT_STATE_PLAYING) startPlayLogic();
        });
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Controls layout of a subclass, inflated into the player; 0 for none. */
    public int getLayoutId() { return 0; }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.title = title;
        return true;
    }

    public void setThumbImageView(View view) {
        if (thumb != null) removeView(thumb);
        thumb = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoAllCallBack(VideoAllCallBack cb) { callBack = cb; }

    public void setGSYVideoProgressListener(GSYVideoProgressListener l) { progressListener = l; }

    public void setLockClickListener(LockClickListener l) { lockClickListener = l; }

    /**
     * These switches are only stored and never read here, whereas the library's player uses them
     * to drive gestures, rotation, landscape locking, automatic full screen, the full-screen
     * animation and the lock button.
     */
    public void setIsTouchWiget(boolean v) { touchWiget = v; }

    public void setRotateViewAuto(boolean v) { rotateViewAuto = v; }

    public void setLockLand(boolean v) { lockLand = v; }

    public void setAutoFullWithSize(boolean v) { autoFullWithSize = v; }

    public void setShowFullAnimation(boolean v) { showFullAnimation = v; }

    public void setNeedLockFull(boolean v) { needLockFull = v; }

    public String getUrl() { return url; }

    public String getTitle() { return title; }

    public int getCurrentState() { return state; }

    /** Tapped while not playing, it starts the video as startPlayLogic does. */
    public View getStartButton() { return startButton; }

    /** ms, known once prepared (0 if ffprobe could not read it). */
    public long getDuration() { return duration; }

    public long getCurrentPositionWhenPlaying() { return position; }

    public boolean isIfCurrentIsFullscreen() { return fullscreen; }

    /** The player that plays now: full screen is kept in this same view. */
    public StandardGSYVideoPlayer getCurrentPlayer() { return this; }

    /** Prepares url (a local file that exists, or http/https) and starts playing it from 0. */
    public void startPlayLogic() {
        main.removeCallbacks(tick);
        final String u = url;
        final int gen = ++generation;
        state = CURRENT_STATE_PREPAREING;
        position = 0;
        // Unlike the library, which hands the URL to its playback engine to decode and render,
        // this only checks that a local file exists or that the URL is http/https, and asks an
        // ffprobe process for the duration.
        Thread t = new Thread(() -> {
            String local = u == null ? null : u.startsWith("file://") ? u.substring(7) : u;
            boolean remote = u != null && (u.startsWith("http://") || u.startsWith("https://"));
            boolean ok = remote || (local != null && new File(local).isFile());
            long d = ok ? probeDurationMs(remote ? u : local) : 0;
            main.post(() -> {
                if (gen != generation) return;
                if (!ok) {
                    state = CURRENT_STATE_ERROR;
                    if (callBack != null) callBack.onPlayError(u, title, this);
                    return;
                }
                duration = d;
                state = CURRENT_STATE_PLAYING;
                if (callBack != null) callBack.onPrepared(u, title, this);
                report();
                startClock();
            });
        }, "gsy-prepare");
        t.setDaemon(true);
        t.start();
    }

    public void onVideoPause() {
        if (state != CURRENT_STATE_PLAYING) return;
        advance();
        main.removeCallbacks(tick);
        state = CURRENT_STATE_PAUSE;
    }

    /**
     * The seek argument is ignored and the clock simply restarts from the paused position, while
     * the library uses it to decide whether to seek back there.
     */
    public void onVideoResume(boolean seek) {
        if (state != CURRENT_STATE_PAUSE) return;
        state = CURRENT_STATE_PLAYING;
        startClock();
    }

    /** Stops and frees playback; a video still open reports onComplete, as the library does. */
    public void release() {
        main.removeCallbacks(tick);
        generation++;
        boolean open = state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE;
        state = CURRENT_STATE_NORMAL;
        position = 0;
        if (open && callBack != null) callBack.onComplete(url, title, this);
    }

    /** Landscape enters full screen, portrait leaves it. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        // Full screen is only a flag and two callbacks here; the library instead moves playback
        // into a separate full-screen player and acts on orientationUtils and the bar flags, which
        // this method ignores.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!fullscreen) {
                fullscreen = true;
                if (callBack != null) callBack.onEnterFullscreen(url, title, this);
            }
        } else if (fullscreen) {
            backFromFull();
        }
    }

    /** Leaves full screen; onQuitFullscreen gets (title, player). */
    public void backFromFull() {
        if (!fullscreen) return;
        fullscreen = false;
        if (callBack != null) callBack.onQuitFullscreen(url, title, this);
    }

    private void startClock() {
        clockStart = SystemClock.uptimeMillis();
        main.postDelayed(tick, TICK_MS);
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        position += now - clockStart;
        clockStart = now;
        if (duration > 0 && position > duration) position = duration;
    }

    private void onTick() {
        if (state != CURRENT_STATE_PLAYING) return;
        advance();
        report();
        if (duration > 0 && position >= duration) {
            state = CURRENT_STATE_AUTO_COMPLETE;
            if (callBack != null) callBack.onAutoComplete(url, title, this);
        } else {
            main.postDelayed(tick, TICK_MS);
        }
    }

    private void report() {
        if (progressListener == null) return;
        long p = duration > 0 ? position * 100 / duration : 0;
        // Buffered progress is not measured: local sources report 100 and remote ones repeat the
        // play percentage, unlike the library, whose engine reports buffering.
        boolean remote = url != null && url.startsWith("http");
        progressListener.onProgress(p, remote ? p : 100, position, duration);
    }

    private static long probeDurationMs(String source) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", source)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            String line;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                line = r.readLine();
            }
            p.waitFor();
            return (long) (Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }
}
