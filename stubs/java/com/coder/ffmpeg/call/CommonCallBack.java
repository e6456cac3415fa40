// Stands in for the native ffmpeg-android library (com.coder.ffmpeg), handing the work to the host's ffmpeg/ffprobe.
package com.coder.ffmpeg.call;

/** Callback adapter for FFmpegCommand.runCmd; every method is called on the thread that ran the command. */
public abstract class CommonCallBack {
    public void onStart() {}

    /** progress: 0..100 of the output duration when known, else 0; pts: output time reached, in microseconds. */
    public void onProgress(int progress, long pts) {}

    public void onComplete() {}

    public void onCancel() {}

    public void onError(int errorCode, String errorMsg) {}
}
