/*
 * Pairs an index and total with an instruction that may be null.
 */
package dordarex.desktop.ui

data class VersionLine(val index: Int, val total: Int, val instruction: String?)
