/*
 * Keeps each project's footage document as its own JSON file named by project id, so load, save
 * and delete each touch only that one file.
 */
package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.protocol.dordarexJson
import dordarex.protocol.FootageDocument
import dordarex.session.FootageDocumentStore
import java.io.File

/**
 * The desktop [FootageDocumentStore]: one atomic JSON file per project
 * (`<projectID>.json`) under [AppDirs.footage].
 */
class FileFootageDocumentStore(
    private val dir: File = AppDirs.footage,
) : FootageDocumentStore {

    private fun file(projectID: String) = File(dir, "$projectID.json")

    override fun load(projectID: String): FootageDocument? {
        val f = file(projectID)
        if (!f.isFile) return null
        // A file that fails to read or decode yields null, the same as a missing one, so callers
        // cannot tell corruption from absence.
        return runCatching { dordarexJson.decodeFromString(FootageDocument.serializer(), f.readText()) }
            .getOrNull()
    }

    override fun save(document: FootageDocument) {
        file(document.projectID).writeAtomically(dordarexJson.encodeToString(FootageDocument.serializer(), document))
    }

    override fun delete(projectID: String) {
        file(projectID).delete()
    }
}
