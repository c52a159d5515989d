package dordarex.desktop.ui

import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Player aspect ratio: player size first, then source size, else 16:9.
fun playerAspect(playerWidth: Int?, playerHeight: Int?, sourceWidth: Int?, sourceHeight: Int?): Float = when {
    // Requiring both sides above zero avoids dividing by zero; 1080×1920 gives 0.5625.
    playerWidth != null && playerHeight != null && playerWidth > 0 && playerHeight > 0 ->
        playerWidth.toFloat() / playerHeight
    sourceWidth != null && sourceHeight != null && sourceWidth > 0 && sourceHeight > 0 ->
        sourceWidth.toFloat() / sourceHeight
    else -> 16f / 9f
}

/**
 * Whether to use the portrait viewport. Precedence:
 *  1. The **actual** video aspect ([playerWidth]/[playerHeight] from the player: true when height>width).
 *  2. The plan's [planAspect] (9:16 stands vertical, 16:9/1:1 stands horizontal).
 *  3. Source dimensions when neither is available.
 *  4. Default to false (landscape).
 */
fun isPortrait(
    playerWidth: Int?,
    playerHeight: Int?,
    planAspect: String?,
    sourceWidth: Int? = null,
    sourceHeight: Int? = null,
): Boolean = when {
    // Measured player size beats the plan; a square 1080×1080 player counts as landscape because
    // height must exceed width.
    playerWidth != null && playerHeight != null && playerWidth > 0 && playerHeight > 0 -> playerHeight > playerWidth
    planAspect == "9:16" -> true
    // Any other plan string, such as "4:5" or null, falls through to the source size.
    planAspect == "16:9" || planAspect == "1:1" -> false
    sourceWidth != null && sourceHeight != null && sourceWidth > 0 && sourceHeight > 0 -> sourceHeight > sourceWidth
    else -> false
}

/** Per-sentence preview (index etc.). Read-only. */
@Composable
private fun TranscriptPreview(transcripts: List<Transcript>) {
    Spacer(Modifier.height(16.dp))
    Text("逐字稿", style = MaterialTheme.typography.labelMedium)
    // Span end indexes are treated as inclusive, so the +1 gives subList its exclusive end.
    transcripts.forEach { tx ->
        TranscriptFormatter.sentences(tx).forEachIndexed { index, span ->
            val text = TranscriptFormatter.sentenceText(
                tx.words.subList(span.startWordIndex, span.endWordIndex + 1), tx.locale,
            )
            Row(Modifier.padding(vertical = 2.dp)) {
                // The index restarts at 0 for each transcript.
                Text("⟨$index⟩", modifier = Modifier.width(44.dp),
                    style = MaterialTheme.typography.labelMedium)
                Text(text, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
