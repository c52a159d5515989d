package dordarex.desktop.ui

import java.io.File

/** Where an export should land, and whether it would replace a file already there. */
data class ExportChoice(val target: File, val mustConfirmOverwrite: Boolean)
