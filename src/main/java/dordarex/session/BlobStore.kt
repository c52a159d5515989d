package dordarex.session

/** File storage addressed by path. */
interface BlobStore {
    /**
     * Null when no bytes are available at the path.
     */
    fun read(path: String): ByteArray?
    fun write(path: String, bytes: ByteArray)
    fun appendLine(path: String, line: String)

    fun exists(path: String): Boolean

    /** Deletes the file. */
    fun delete(path: String)
}
