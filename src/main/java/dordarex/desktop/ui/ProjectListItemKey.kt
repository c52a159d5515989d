/*
 * Looks up a list index's project and returns its key through the given function.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project

class ProjectListItemKey(
    private val key: (Project) -> Any,
    private val items: List<Project>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
