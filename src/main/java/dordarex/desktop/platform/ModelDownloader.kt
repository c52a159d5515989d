/*
 * Fetches a URL into a `.part` file next to the target, reports progress, then moves it onto the
 * target. It also unpacks bzip2 tar archives. download makes at most five requests, and a redirect
 * replaces the URL for the next one. It throws on a missing Location, a non-2xx status or too many
 * redirects.
 */
package dordarex.desktop.platform

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/** Downloads model files over HTTP, following redirects, and extracts `.tar.bz2` archives with
 *  Apache Commons Compress. [onProgress] receives fractions in `[0,1]`. */
object ModelDownloader {

    fun download(url: String, target: File, what: String, onProgress: (Double) -> Unit) {
        target.parentFile?.mkdirs()
        var current = url
        // Follow up to 5 redirects manually.
        repeat(5) {
            val conn = (URI(current).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 30_000
                readTimeout = 60_000
            }
            val code = conn.responseCode
            if (code in 300..399) {
                current = conn.getHeaderField("Location") ?: error("下载重定向没有目标：$current")
                conn.disconnect()
                // This only ends the current iteration, so the next request goes to the new URL.
                // If all five responses are redirects, only four are followed and the error after
                // the loop is thrown.
                return@repeat
            }
            if (code !in 200..299) { conn.disconnect(); error("下载${what}失败：HTTP $code") }
            val total = conn.contentLengthLong
            val tmp = File(target.path + ".part")
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n); done += n
                        // contentLengthLong is -1 when the server sends no length, and then no
                        // progress is reported. For example, 32 KiB read of 128 KiB reports 0.25.
                        if (total > 0) onProgress(done.toDouble() / total)
                    }
                }
            }
            // If the rename fails, the old target is deleted, the part file is copied over it and
            // then removed.
            if (!tmp.renameTo(target)) { target.delete(); tmp.copyTo(target, overwrite = true); tmp.delete() }
            return
        }
        error("下载${what}失败：重定向太多")
    }

    /** Extracts a `.tar.bz2` into [destination]. */
    fun extractTarBz2(archive: File, destination: File) {
        val destRoot = destination.canonicalFile
        BZip2CompressorInputStream(BufferedInputStream(FileInputStream(archive), 8192)).use { bz ->
            TarArchiveInputStream(bz).use { tar ->
                while (true) {
                    val entry = tar.nextEntry ?: break
                    // Canonicalising resolves `..` and symlinks, so an entry named like `../x`
                    // lands outside destRoot and is skipped below.
                    val out = File(destRoot, entry.name).canonicalFile
                    // Zip-slip guard.
                    if (!out.toPath().startsWith(destRoot.toPath())) continue
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        // tar.copyTo reads only the current entry's bytes, because the tar stream
                        // ends each entry at its recorded size.
                        out.outputStream().use { tar.copyTo(it) }
                    }
                }
            }
        }
    }
}
