package dordarex.desktop.ui

import dordarex.protocol.FootageIndex
import dordarex.protocol.FootagePlan
import dordarex.protocol.SegmentKind
import dordarex.protocol.TimelineSegment
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.roundHalfAwayFromZero
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The spoken text of a segment's clip: the transcript words from the clip's start word
// through its end word, formatted as a sentence in the transcript's locale.
internal fun speechText(segment: TimelineSegment, indexes: Map<String, FootageIndex>): String {
    val clip = segment.range.clip ?: return ""
    val transcript = indexes[segment.range.sourceID]?.transcript ?: return ""
    val words = transcript.words
    val start = clip.startWordIndex.coerceIn(0, words.size)
    // endWordIndex is inclusive, so +1 makes it exclusive for subList; start 3, end 5 takes words
    // 3, 4 and 5. Clamping to [start, size] keeps bad indexes from throwing.
    val end = (clip.endWordIndex + 1).coerceIn(start, words.size)
    // This is empty when the clip starts at or past the last word.
    if (end <= start) return ""
    return TranscriptFormatter.sentenceText(words.subList(start, end), transcript.locale)
}

// Label for a shots segment: "⟦6⟧" for a single shot, "⟦3–5⟧" for a shot range,
// followed by the rounded duration in seconds.
internal fun shotLabel(plan: FootagePlan, segment: TimelineSegment): String {
    val task = plan.segments.getOrNull(segment.range.segmentIndex)?.kind
    // A reversed range still prints low to high.
    val range = (task as? SegmentKind.Shots)?.let { s ->
        if (s.start == s.end) "⟦${s.start}⟧" else "⟦${minOf(s.start, s.end)}–${maxOf(s.start, s.end)}⟧"
    } ?: ""
    // Durations round half away from zero, so 2.5 shows as 3.
    return "镜头 $range · ${segment.range.duration.roundHalfAwayFromZero().toInt()} 秒"
}

// Path of the image of the first shot in a Shots segment's range, under the source's
// directory in the work directory. Null when the segment is not a Shots segment or the
// shot is not in the index.
internal fun shotThumbnailPath(
    plan: FootagePlan,
    segment: TimelineSegment,
    indexes: Map<String, FootageIndex>,
    workDirectory: String,
): String? {
    val task = plan.segments.getOrNull(segment.range.segmentIndex)?.kind as? SegmentKind.Shots ?: return null
    // minOf takes the lower bound even when the range is stored reversed, matching the label's
    // first number.
    val shot = indexes[segment.range.sourceID]?.shots?.getOrNull(minOf(task.start, task.end)) ?: return null
    // Slashes become underscores so the source ID forms one directory level; "a/b" maps to "a_b".
    val dir = segment.range.sourceID.replace("/", "_")
    return "$workDirectory/$dir/${shot.imagePath}"
}

// Shot thumbnail. Decoding is synchronous, so it is kept off the UI thread
// (Dispatchers.IO).
@Composable
private fun ShotThumbnail(path: String?) {
    // Keying on path resets the bitmap to null, so a changed path never shows the previous image.
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // A null path or missing file leaves the empty card.
        val file = path?.let { File(it) }?.takeIf { it.isFile } ?: return@LaunchedEffect
        bitmap = withContext(Dispatchers.IO) { file.inputStream().buffered().use { loadImageBitmap(it) } }
    }
    Box(
        modifier = Modifier
            .size(72.dp, 48.dp)
            .background(Paper.card, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let { Image(BitmapPainter(it), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
