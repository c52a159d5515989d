/*
 * Represents an export as running with progress, done with a file, or failed.
 */
package dordarex.desktop.ui

import java.io.File

/**
 * Sealed, so an exhaustive when must handle every subclass.
 */
sealed class ExportState {
    data class Running(val fraction: Double) : ExportState()
    data class Done(val file: File, val note: String) : ExportState()
    data class Failed(val message: String) : ExportState()
}
