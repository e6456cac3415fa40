// Stands in for the native ffmpeg-android library (com.coder.ffmpeg), handing the work to the host's ffmpeg/ffprobe.
package com.coder.ffmpeg.model;

/** Codec of a media file's first stream of one kind; type is 1 (video) or 2 (audio). */
public class CodecInfo {
    private final String name;
    private final int type;

    public CodecInfo(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public int getType() { return type; }

    @Override
    public String toString() { return "name = " + name + ", type = " + type; }
}
