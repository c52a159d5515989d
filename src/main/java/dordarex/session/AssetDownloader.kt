package dordarex.session

/**
 * Downloads a produced asset by URL. Returns the bytes, or null if it could
 * not be fetched.
 */
interface AssetDownloader {
    /**
     * Null means the asset could not be fetched, so callers must handle it.
     */
    suspend fun get(url: String): ByteArray?
}
