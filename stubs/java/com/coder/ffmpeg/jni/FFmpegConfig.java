// Stands in for the native ffmpeg-android library (com.coder.ffmpeg), handing the work to the host's ffmpeg/ffprobe.
package com.coder.ffmpeg.jni;

public class FFmpegConfig {
    private static volatile boolean debug = true;

    /** When on, every command line and the ffmpeg log are written to logcat (tag FFmpegCmd). */
    public static void setDebug(boolean on) { debug = on; }

    public static boolean isDebug() { return debug; }
}
