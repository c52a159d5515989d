package dordarex.desktop.ui

import dordarex.protocol.FootageDraftLine

// Builds the one-line text summary of a footage draft line: its source ID,
// shot and sentence references, optional overlay text, and its purpose.
fun draftLine(line: FootageDraftLine): String = buildString {
    append(line.sourceID).append(' ')
    // Empty shot or sentence lists add no brackets, so a missing group leaves no trace.
    if (line.shots.isNotEmpty()) append("⟦").append(line.shots.joinToString(",")).append("⟧")
    if (line.sentences.isNotEmpty()) append("⟨").append(line.sentences.joinToString(",")).append("⟩")
    // A null overlay adds nothing, not even its space.
    line.overlayText?.let { append(" 「").append(it).append("」") }
    append(" · ").append(line.purpose)
}
