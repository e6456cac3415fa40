// Stands in for the native ffmpeg-android library (com.coder.ffmpeg), handing the work to the host's ffmpeg/ffprobe.
package com.coder.ffmpeg.jni;

import android.util.Log;

import com.coder.ffmpeg.call.CommonCallBack;
import com.coder.ffmpeg.model.CodecInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegCommand {
    private static final String TAG = "FFmpegCmd";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * Runs an ffmpeg command line (cmd[0] is "ffmpeg") on the calling thread, as the library does:
     * callers run it off the main thread. Returns ffmpeg's exit code; the callback gets onStart,
     * onProgress per status line, then onComplete (exit 0) or onError(exitCode, last log lines).
     */
    public static int runCmd(String[] cmd, CommonCallBack callBack) {
        List<String> args = new ArrayList<>(Arrays.asList(cmd));
        // cmd[0] is started as a program found on the host's PATH, where the library runs ffmpeg
        // in native code. The two flags go right after it so ffmpeg neither reads stdin nor prints
        // its banner.
        args.addAll(1, Arrays.asList("-nostdin", "-hide_banner"));
        if (FFmpegConfig.isDebug()) Log.d(TAG, String.join(" ", args));
        if (callBack != null) callBack.onStart();
        double limit = optionSeconds(args, "-t");
        double total = 0;
        ArrayDeque<String> tail = new ArrayDeque<>();
        Process p = null;
        try {
            p = new ProcessBuilder(args).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            Reader in = new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r' && c != '\n') { line.append((char) c); continue; }
                if (line.length() == 0) continue;
                String s = line.toString();
                line.setLength(0);
                if (FFmpegConfig.isDebug()) Log.d(TAG, s);
                tail.addLast(s);
                if (tail.size() > 10) tail.removeFirst();
                Matcher m = DURATION.matcher(s);
                if (total == 0 && m.find()) total = seconds(m);
                m = TIME.matcher(s);
                if (m.find() && callBack != null) {
                    double t = seconds(m);
                    double whole = limit > 0 && (total == 0 || limit < total) ? limit : total;
                    int progress = whole > 0 ? (int) Math.min(100, t * 100 / whole) : 0;
                    callBack.onProgress(progress, (long) (t * 1_000_000));
                }
            }
            int code = p.waitFor();
            if (callBack != null) {
                if (code == 0) callBack.onComplete();
                else callBack.onError(code, String.join("\n", tail));
            }
            return code;
        } catch (Exception e) {
            if (p != null) p.destroy();
            if (callBack != null) callBack.onError(-1, String.valueOf(e.getMessage()));
            return -1;
        }
    }

    /** Codec of the file's first video (type 1) or audio (type 2) stream as ffprobe names it; null if none or unreadable. */
    public static CodecInfo getCodecInfo(String path, int type) {
        if (path == null) return null;
        try {
            // The library reads the codec natively, but here an ffprobe executable must exist on
            // the host. If it cannot start, the catch returns null.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", type == 2 ? "a:0" : "v:0",
                    "-show_entries", "stream=codec_name", "-of", "default=nw=1:nk=1", path)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            String name;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                name = r.readLine();
            }
            return p.waitFor() == 0 && name != null && !name.trim().isEmpty() ? new CodecInfo(name.trim(), type) : null;
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return null;
        }
    }

    private static double optionSeconds(List<String> args, String option) {
        int i = args.indexOf(option);
        try {
            return i >= 0 && i + 1 < args.size() ? Double.parseDouble(args.get(i + 1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
