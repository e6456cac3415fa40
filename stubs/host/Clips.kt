// The host's ffmpeg and ffprobe, with which the device's stand-ins (StandInCamera, StandInMediaStore) make and read clips.
package host

import java.io.File

/** Real clips made with the host's ffmpeg, and what ffprobe reads back from them. */
object Clips {
    fun make(file: File, seconds: Double, codec: String = "libx264", audio: Boolean = true): File {
        file.parentFile!!.mkdirs()
        val cmd = mutableListOf("/usr/bin/ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x568:rate=25:duration=$seconds")
        if (audio) cmd += listOf("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", "$seconds", "-c:a", "aac")
        cmd += listOf("-c:v", codec, "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.path)
        check(ProcessBuilder(cmd).inheritIO().start().waitFor() == 0)
        return file
    }

    private fun probe(path: String, vararg what: String) = ProcessBuilder(listOf("/usr/bin/ffprobe", "-v", "error") + what + path)
        .start().inputStream.bufferedReader().readText().trim()

    fun seconds(path: String) = probe(path, "-show_entries", "format=duration", "-of", "csv=p=0").toDouble()
    fun streams(path: String) = probe(path, "-show_entries", "stream=codec_type", "-of", "csv=p=0").lines()
}
