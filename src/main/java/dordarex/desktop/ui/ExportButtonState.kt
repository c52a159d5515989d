package dordarex.desktop.ui

/** The export button's label and whether it can be pressed. */
data class ExportButtonState(val label: String, val enabled: Boolean)
