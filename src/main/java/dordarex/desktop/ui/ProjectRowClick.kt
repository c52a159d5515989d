/*
 * Handles a project row click: toggles its selection in edit mode, otherwise opens it.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project

import androidx.compose.runtime.MutableState

/**
 * 项目行点击：编辑模式下切换该项目的多选，否则打开项目。
 */
class ProjectRowClick(
    private val checked: Boolean,
    private val project: Project,
    private val onOpen: (Project) -> Unit,
    private val editingState: MutableState<Boolean>,
    private val selectedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Edit mode is read at click time, but checked is fixed when the handler is built.
        if (editingState.value) selectedState.value =
            if (checked) selectedState.value - project.id else selectedState.value + project.id else onOpen(project)
    }
}
