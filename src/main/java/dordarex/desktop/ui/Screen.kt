package dordarex.desktop.ui

import dordarex.protocol.Project

/**
 * Which top-level screen the app is showing right now. Being sealed, the
 * compiler checks exhaustiveness on a `when` without an `else` branch.
 *
 * The editor variants carry the [Project] itself so the editor screen always
 * has it in hand without a separate lookup.
 */
sealed class Screen {
    /**
     * Carries no project; as a data object it has one instance and a readable toString.
     */
    data object Projects : Screen()

    /** The editor host surface for [project]. */
    data class Editor(val project: Project) : Screen()

    /** The creation-editor host surface. */
    data class CreationEditor(val project: Project) : Screen()

    /** The footage-editor host surface. */
    data class FootageEditor(val project: Project) : Screen()

    data object Batch : Screen()
}
