package dordarex.desktop.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** Where this run's render goes, and the confirmation owed when that would replace an existing file. */
@Stable
class ExportPicker(private val onPicked: (File) -> Unit) {
    internal var collision by mutableStateOf<ExportChoice?>(null)
        private set

    fun choose(suggestedName: String) {
        // A null choice returns without setting a collision or calling onPicked.
        val choice = chooseExportTarget(suggestedName) ?: return
        if (choice.mustConfirmOverwrite) {
            collision = choice
        } else {
            onPicked(choice.target)
        }
    }

    /** Cancelling the double-check leaves the earlier exports exactly where they are. */
    internal fun dismiss() { collision = null }

    /** The user confirmed replacing [target] — render onto it. */
    internal fun pick(target: File) {
        // The collision is cleared first, so the confirmation closes even if onPicked throws.
        collision = null
        onPicked(target)
    }
}
