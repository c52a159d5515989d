/*
 * Toggles one project's membership in the multi-select set in edit mode.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project

import androidx.compose.runtime.MutableState

/** 项目列表编辑模式下切换某项目的多选。 */
class ProjectCheckChange(
    private val checked: Boolean,
    private val project: Project,
    private val selectedState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * The passed value is ignored; checked, captured at construction, decides removal or addition.
     */
    override fun invoke(value: Boolean) {
        selectedState.value =
            if (checked) selectedState.value - project.id else selectedState.value + project.id
    }
}
