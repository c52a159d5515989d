/*
 * Makes and inspects test media by running command-line tools, and fails the test whenever a tool
 * exits non-zero. The failure message carries the full command and its output. Clips, speech and
 * frame grabs are written to files the caller names, and the helpers return those files so calls
 * can be chained.
 */
package dordarex.desktop.platform

import java.io.File
import kotlin.test.assertEquals

/** Test media made on the spot with Debian's ffmpeg (lavfi sources) and espeak-ng. */
object TestMedia {
    fun run(vararg command: String): String {
        // Error output is merged into standard output, so one read drains the process and the
        // failure message holds both.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), "${command.joinToString(" ")}\n$out")
        return out
    }

    fun ffmpeg(vararg args: String) = run("ffmpeg", "-v", "error", "-nostdin", "-y", *args)

    fun seconds(file: File): Double =
        run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=nw=1:nk=1", file.path).trim().toDouble()

    /** Mandarin speech from espeak-ng. */
    fun speech(text: String, out: File): File = out.also { run("espeak-ng", "-v", "cmn", "-w", it.path, text) }

    /** A plain [color] picture of [seconds] s, 640x360, with [audio] (or none). */
    fun clip(out: File, seconds: Double, color: String = "gray", audio: File? = null): File {
        // With no audio file the extra input and codec arguments are left out entirely, which
        // gives a clip with no audio track.
        val audioArgs = audio?.let { arrayOf("-i", it.path, "-c:a", "aac") } ?: emptyArray()
        ffmpeg("-f", "lavfi", "-i", "color=c=$color:s=640x360:r=25:d=$seconds", *audioArgs,
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-t", "$seconds", out.path)
        return out
    }

    /** Bright pixels (luma over 170) in the frame at [time] s of [video]: caption text over the dark test colours. */
    fun brightPixels(video: File, time: Double): Int {
        // The grab's name includes the time, so frames taken at different times of one video don't
        // overwrite each other.
        val png = File(video.parentFile, "${video.nameWithoutExtension}-$time.png")
        ffmpeg("-ss", "$time", "-i", video.path, "-frames:v", "1", png.path)
        val image = javax.imageio.ImageIO.read(png)
        return (0 until image.height).sumOf { y ->
            (0 until image.width).count { x ->
                val rgb = image.getRGB(x, y)
                ((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000 > 170
            }
        }
    }
}
