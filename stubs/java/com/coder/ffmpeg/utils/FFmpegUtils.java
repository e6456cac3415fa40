// Stands in for the native ffmpeg-android library (com.coder.ffmpeg), handing the work to the host's ffmpeg/ffprobe.
package com.coder.ffmpeg.utils;

public class FFmpegUtils {
    /** Joins the files named in a concat list (lines "file 'path'") into targetFile without re-encoding. */
    public static String[] concatVideo(String inputFile, String targetFile) {
        return new String[]{"ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", String.valueOf(inputFile),
                "-c", "copy", String.valueOf(targetFile)};
    }
}
