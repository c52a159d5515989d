package dordarex.session

import dordarex.protocol.FootageDocument

/** Reads and writes a project's [FootageDocument]. */
interface FootageDocumentStore {
    /**
     * Null when no footage document is available for projectID.
     */
    fun load(projectID: String): FootageDocument?
    fun save(document: FootageDocument)

    /** Deletes the project's document. */
    fun delete(projectID: String)
}
