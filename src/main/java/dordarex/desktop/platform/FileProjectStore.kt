/*
 * Saves each project as a JSON file named after its id, and loads all of them back sorted newest
 * first. Deleting a project removes its project, creation and footage JSON files and its work
 * directory. The deleted-id set is shared by save and delete, so a save that arrives after a
 * delete does nothing. The set lives only in memory, for the lifetime of this instance.
 */
package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.protocol.Project
import dordarex.protocol.dordarexJson
import dordarex.session.ProjectStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class FileProjectStore(
    private val projectsDir: File = AppDirs.projects,
    private val workDir: File = AppDirs.work,
    private val creationDir: File = AppDirs.creation,
    private val footageDir: File = AppDirs.footage,
) : ProjectStore {

    // Ids removed by delete; later saves of these ids are ignored. Thread-safe set.
    private val deleted = ConcurrentHashMap.newKeySet<String>()

    /**
     * A missing or unlistable directory gives an empty list, and any file that cannot be read or
     * decoded is skipped silently, so one corrupt file never hides the rest.
     */
    override fun load(): List<Project> =
        (projectsDir.listFiles { f -> f.isFile && f.extension == "json" } ?: emptyArray<File>())
            .mapNotNull { runCatching { dordarexJson.decodeFromString<Project>(it.readText()) }.getOrNull() }
            .sortedByDescending { it.createdAt }

    override fun save(project: Project) {
        if (project.id in deleted) return // already deleted — drop late writes, no resurrection
        File(projectsDir, "${project.id}.json").writeAtomically(dordarexJson.encodeToString(project))
    }

    override fun delete(projectID: String) {
        deleted.add(projectID) // mark before removing the files
        File(projectsDir, "$projectID.json").delete()
        File(workDir, projectID).deleteRecursively()
        File(creationDir, "$projectID.json").delete()
        File(footageDir, "$projectID.json").delete()
    }

    override fun workDirectory(projectID: String): String {
        val dir = File(workDir, projectID)
        // The directory is created on each call, and the path is returned whatever mkdirs reports.
        dir.mkdirs()
        return dir.path
    }
}
