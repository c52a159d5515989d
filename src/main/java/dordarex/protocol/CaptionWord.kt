/*
 * A caption word with its start and end times and two flags that default to false.
 */
package dordarex.protocol

data class CaptionWord(
    val text: String,
    val start: Double,
    val end: Double,
    val isFixed: Boolean = false,
    val isEmphasized: Boolean = false,
)
