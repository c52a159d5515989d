package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.protocol.dordarexJson
import dordarex.protocol.CreationDocument
import dordarex.session.CreationDocumentStore
import java.io.File

/**
 * The desktop [CreationDocumentStore]: one atomic JSON file per project
 * (`<projectID>.json`) under [AppDirs.creation]. Stores the full
 * [CreationDocument]; same atomic-write discipline as the footage store.
 */
class FileCreationDocumentStore(
    private val dir: File = AppDirs.creation,
) : CreationDocumentStore {

    /**
     * Project "p1" maps to "p1.json" under dir.
     */
    private fun file(projectID: String) = File(dir, "$projectID.json")

    override fun load(projectID: String): CreationDocument? {
        val f = file(projectID)
        if (!f.isFile) return null
        // Malformed JSON yields null, the same result as a missing file.
        return runCatching { dordarexJson.decodeFromString(CreationDocument.serializer(), f.readText()) }
            .getOrNull()
    }

    override fun save(document: CreationDocument) {
        // The target file comes from the document's own projectID, so saving replaces that
        // project's previous document.
        file(document.projectID).writeAtomically(dordarexJson.encodeToString(CreationDocument.serializer(), document))
    }

    override fun delete(projectID: String) {
        file(projectID).delete()
    }
}
