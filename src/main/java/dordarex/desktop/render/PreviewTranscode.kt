package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg
import java.io.File
import kotlinx.coroutines.CancellationException

/** Settings for preview-quality transcodes. */
internal object PreviewTranscode {
    /**
     * Example: a 1920×1080 source becomes 640×360; one already within 640 keeps its size.
     */
    const val maxEdge = 640

    /**
     * ffmpeg scale filter: caps both edges at [maxEdge], keeps the aspect
     * ratio and rounds to even dimensions.
     */
    const val scaleFilter =
        "scale=w='min($maxEdge,iw)':h='min($maxEdge,ih)':" +
            "force_original_aspect_ratio=decrease:force_divisible_by=2"
}

/**
 * A preview-quality copy of a finished render for the in-app player, beside it as
 * `<name>.preview.mp4`; a copy newer than [file] is reused. Null when the transcode fails.
 */
suspend fun previewCopyOf(file: File): File? {
    val copy = File(file.parentFile, "${file.nameWithoutExtension}.preview.mp4")
    if (copy.isFile && copy.lastModified() >= file.lastModified()) return copy
    return try {
        renderAtomically(copy) { part ->
            Ffmpeg.run(listOf(
                Ffmpeg.ffmpeg, "-v", "error", "-nostdin", "-y", "-i", file.path, "-vf", PreviewTranscode.scaleFilter,
                "-c:v", "libx264", "-preset", "ultrafast", "-crf", "26", "-tune", "fastdecode", "-g", "30",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "96k", "-ar", "48000", "-movflags", "+faststart", part.path,
            ))
        }
        copy
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}

/** The file the player opens: the preview [copy] when it exists and is non-empty, else [original]. */
fun playbackSource(original: File, copy: File?): File =
    copy?.takeIf { it.isFile && it.length() > 0 } ?: original
