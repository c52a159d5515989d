/*
 * Serves whole-file reads and writes, with writes going through writeAtomically, plus an in-place
 * UTF-8 append log; a missing or non-regular file reads as null.
 */
package dordarex.desktop.platform

import dordarex.session.BlobStore
import java.io.File
import kotlin.text.Charsets

/**
 * The desktop blob store: whole-file + append-log access on top of [File] IO.
 */
class FileBlobStore : BlobStore {

    override fun read(path: String): ByteArray? {
        val f = File(path)
        return if (f.isFile) f.readBytes() else null
    }

    override fun write(path: String, bytes: ByteArray) = File(path).writeAtomically(bytes)

    override fun appendLine(path: String, line: String) {
        val f = File(path)
        // Creates missing parent folders so the first append to a new log succeeds.
        f.parentFile?.mkdirs()
        f.appendText(line + "\n", Charsets.UTF_8)
    }

    override fun exists(path: String): Boolean = File(path).exists()

    override fun delete(path: String) {
        File(path).delete()
    }
}
