/*
 * Loads, saves and deletes projects, and gives each project ID its work directory.
 */
package dordarex.session

import dordarex.protocol.Project

interface ProjectStore {
    fun load(): List<Project>
    fun save(project: Project)
    fun delete(projectID: String)
    fun workDirectory(projectID: String): String
}
