package dordarex.session

import dordarex.protocol.CreationDocument

/** Reads and writes a project's [CreationDocument]. */
interface CreationDocumentStore {
    /**
     * Null when no document is available for projectID.
     */
    fun load(projectID: String): CreationDocument?
    fun save(document: CreationDocument)

    /** Deletes the project's document. */
    fun delete(projectID: String)
}
