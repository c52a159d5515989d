/*
 * Looks up a list index's project and returns its content type through the given function.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project

class ProjectListItemContentType(
    private val contentType: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
