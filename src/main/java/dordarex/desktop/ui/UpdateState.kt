/*
 * Models update progress as one of five states; only Downloading carries a progress fraction, and
 * Message is not an error unless flagged.
 */
package dordarex.desktop.ui

sealed class UpdateState {
    data object Idle : UpdateState()
    data object Checking : UpdateState()
    data class Downloading(val version: String, val fraction: Double) : UpdateState()
    data class Ready(val version: String) : UpdateState()
    data class Message(val text: String, val isError: Boolean = false) : UpdateState()
}
