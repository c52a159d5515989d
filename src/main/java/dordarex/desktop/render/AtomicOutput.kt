package dordarex.desktop.render

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/**
 * Writes [output] via a sibling temporary, then one atomic move. A failed,
 * cancelled, or mid-write render therefore cannot leave a decodable-looking
 * file at the promised path — every partial is a `.part` that is deleted.
 */
internal suspend fun <T> renderAtomically(output: File, block: suspend (File) -> T): T {
    output.parentFile?.mkdirs()
    // The partial sits beside the output so the move stays on one filesystem, where ATOMIC_MOVE
    // can be honoured.
    val partial = File(output.parentFile, partFileName(output.name))
    return try {
        // If block throws, the finally removes the partial and any previous file at output is left
        // untouched.
        val result = block(partial)
        try {
            Files.move(partial.toPath(), output.toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
        } catch (e: Exception) {
            // Not every filesystem offers atomic rename; renaming still is.
            Files.move(partial.toPath(), output.toPath(), REPLACE_EXISTING)
        }
        result
    } finally {
        // No-op when the rename already consumed the partial.
        partial.delete()
    }
}

/** Publishes [source] at [output] with the same one-rename guarantee. */
internal fun copyAtomically(source: File, output: File) {
    output.parentFile?.mkdirs()
    val partial = File(output.parentFile, partFileName(output.name))
    try {
        // overwrite lets a stale partial from an interrupted run be replaced instead of failing
        // the copy.
        source.copyTo(partial, overwrite = true)
        try {
            Files.move(partial.toPath(), output.toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
        } catch (e: Exception) {
            Files.move(partial.toPath(), output.toPath(), REPLACE_EXISTING)
        }
    } finally {
        partial.delete()
    }
}

// Keeps the real extension last: "clip.mp4" becomes "clip.part.mp4".
internal fun partFileName(finalName: String): String =
    if (finalName.endsWith(".mp4")) finalName.removeSuffix(".mp4") + ".part.mp4"
    else finalName + ".part.mp4"
