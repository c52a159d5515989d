package dordarex.desktop.ui

import dordarex.protocol.FootageIndex
import dordarex.protocol.FootagePlan
import dordarex.protocol.PlacedRange
import dordarex.protocol.TimelineSegment
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Draws the footage script: a margin note where each plan segment begins, then the speech text
// or shot row for each timeline segment, with a click target that seeks when a seek callback is given.
@Composable
fun FootageScriptView(
    plan: FootagePlan,
    segments: List<TimelineSegment>,
    indexes: Map<String, FootageIndex>,
    workDirectory: String,
    currentTime: Double,
    onSeek: ((Double) -> Unit)?,
) {
    FootageMarginNote("镜头文稿")
    // A margin note is emitted only when segmentIndex differs from the previous timeline
    // segment's, so a plan segment split by other segments gets a note each time it resumes.
    segments.forEachIndexed { segmentPosition, segment ->
        if (segmentPosition == 0 ||
            segments[segmentPosition - 1].range.segmentIndex != segment.range.segmentIndex
        ) {
            // An index outside plan.segments gives a blank beat instead of throwing; the label is
            // 1-based, so segmentIndex 0 shows as 1.
            val beat = plan.segments.getOrNull(segment.range.segmentIndex)?.purpose ?: ""
            FootageMarginNote("第 ${segment.range.segmentIndex + 1} 段 · $beat")
        }
        // Half-open interval, so when one segment's end equals the next one's start, only the
        // later segment is highlighted at that shared time.
        val isNow = currentTime >= segment.start && currentTime < segment.end
        // Background and clickable come before padding, so the highlight and the click target
        // cover the padded area too.
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(if (isNow) Modifier.background(Paper.highlight, RoundedCornerShape(4.dp)) else Modifier)
            .then(if (onSeek != null) Modifier.clickable { onSeek(segment.start) } else Modifier)
            .padding(horizontal = 6.dp, vertical = 4.dp)
        when (segment.range.kind) {
            PlacedRange.Kind.SPEECH -> Text(
                text = speechText(segment, indexes),
                modifier = rowModifier,
                style = MaterialTheme.typography.bodyLarge,
            )
            PlacedRange.Kind.SHOT -> Row(
                modifier = rowModifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShotThumbnail(shotThumbnailPath(plan, segment, indexes, workDirectory))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        text = shotLabel(plan, segment),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The overlay line is drawn only when overlayText is non-null.
                    segment.range.overlayText?.let { overlay ->
                        Text(
                            text = "画面字「$overlay」",
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                }
            }
        }
    }
}
