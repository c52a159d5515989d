package dordarex.desktop.ui

import dordarex.protocol.FootageDocument
import dordarex.protocol.FootagePlan
import dordarex.protocol.TimelineSegment
import dordarex.session.FootageSession
import dordarex.session.MusicSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun FootageWorking(title: String, steps: List<String>, live: String) {
    Text(text = title, style = MaterialTheme.typography.bodyLarge)
    steps.forEach { step ->
        Text(text = "· $step", color = Paper.muted)
    }
    if (live.isNotEmpty()) {
        // Only the tail of the live log is shown.
        Text(
            text = live.takeLast(600),
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // There is no progress value, so the bar stays indeterminate.
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = Paper.ink,
        trackColor = Paper.rule,
    )
}

@Composable
private fun FootageReadyBody(
    plan: FootagePlan,
    note: String,
    document: FootageDocument,
    workDirectory: String,
    segments: List<TimelineSegment>,
    player: VideoPlayer,
    built: File?,
    buildError: String?,
    currentTime: Double,
    onSeek: (Double) -> Unit,
) {
    // Hoisted above BoxWithConstraints so the segment list keeps its scroll position when the
    // layout switches between wide and narrow.
    val scroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= WIDE_LAYOUT_THRESHOLD
        // Both panes take their Modifier from the caller, so the same content can be sized by
        // either Row or Column weights.
        val stage: @Composable (Modifier) -> Unit = { sized ->
            FootageStage(
                built = built,
                previewError = buildError,
                currentTime = currentTime,
                onSeek = onSeek,
                modifier = sized,
            )
        }
        val aside: @Composable (Modifier) -> Unit = { sized ->
            FootageSegmentList(
                plan = plan,
                note = note,
                document = document,
                workDirectory = workDirectory,
                segments = segments,
                player = player,
                scrollState = scroll,
                modifier = sized,
            )
        }
        if (wide) {
            Row(
                Modifier.fillMaxSize().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // At a 1.4 to 1 weight, the stage gets about 58% of the width left after padding
                // and spacing.
                stage(Modifier.weight(1.4f).fillMaxHeight())
                aside(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                // In the narrow layout, the height is split equally.
                stage(Modifier.weight(1f).fillMaxWidth())
                aside(Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}

fun footageSummary(plan: FootagePlan, segments: List<TimelineSegment>): String {
    // The last segment's end is used as the total length, and an empty list shows a clock of 0.0.
    val total = clock(segments.lastOrNull()?.end ?: 0.0)
    return listOf("成片 $total", "${plan.segments.size} 段", "字幕 ${captionStyleName(plan.captionStyleID)}", "配乐 ${footageMusicName(plan)}")
        .joinToString(" · ")
}

fun footageMusicName(plan: FootagePlan): String = when (val source = FootageSession.musicSource(plan.music)) {
    is MusicSource.Library -> source.mood.displayName
    is MusicSource.WorkFile -> plan.musicMood.ifEmpty { "无" }
    // An absent music source and a work file with an empty mood both display "无".
    null -> "无"
}
