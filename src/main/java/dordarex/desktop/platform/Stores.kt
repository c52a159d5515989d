/*
 * Holds persistence helpers. Both writeAtomically overloads write to a sibling ".tmp" file and
 * then move it over the target, trying an atomic move first and falling back to a plain replacing
 * move if that throws. safeFileName makes a string usable as a file name.
 */
package dordarex.desktop.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlin.text.Charsets

// ============== 持久化 ==============

fun File.writeAtomically(text: String) {
    parentFile?.mkdirs()
    val tmp = File(parentFile, "$name.tmp")
    tmp.writeText(text, Charsets.UTF_8)
    try {
        // If the atomic move throws, the plain move still replaces the target but gives no
        // atomicity.
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: Exception) {
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

fun File.writeAtomically(bytes: ByteArray) {
    parentFile?.mkdirs()
    val tmp = File(parentFile, "$name.tmp")
    tmp.writeBytes(bytes)
    try {
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (_: Exception) {
        Files.move(tmp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Example: "a/b?. " becomes "a_b_. ", trimmed to "a_b_.", then "a_b_". A name made only of dots or
 * spaces ends up empty, so the fallback is returned.
 */
fun safeFileName(name: String, fallback: String = "成片"): String {
    val invalid = charArrayOf('<', '>', ':', '"', '/', '|', '?', '*', '\\')
    val cleaned = name.map { if (it in invalid || it.isISOControl()) '_' else it }
        .joinToString("").trim().trimEnd('.', ' ')
    return cleaned.ifEmpty { fallback }
}
