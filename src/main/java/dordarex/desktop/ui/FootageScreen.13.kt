package dordarex.desktop.ui

import dordarex.protocol.FootageDocument
import dordarex.protocol.FootagePlan
import dordarex.protocol.TimelineSegment
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/** Ready footage screen: the built reel's player on top, then the brief card and the script. */
@Composable
fun FootageReadyBody(
    built: File?,
    plan: FootagePlan,
    segments: List<TimelineSegment>,
    player: VideoPlayer?,
    buildError: String?,
    scroll: ScrollState,
    document: FootageDocument,
    workDirectory: String,
    currentTime: Double,
    onSeek: (Double) -> Unit,
    note: String,
) {
    // maxHeight is measured inside the 24dp padding, so an 848dp-tall area gives 800dp and a 440dp
    // player.
    BoxWithConstraints(Modifier.fillMaxSize().padding(24.dp)) {
        // The player takes a fixed share of the available height.
        val playerHeight = maxHeight * 0.55f
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier.fillMaxWidth().height(playerHeight).background(Paper.player, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters: a ready player wins even if an error is also set, the error shows
                // only when there is no player, and otherwise a build-in-progress message fills
                // the box.
                when {
                    player != null -> VideoPlayerView(player, Modifier.fillMaxSize())
                    buildError != null -> Text(buildError, Modifier.padding(16.dp), color = Paper.highlight)
                    else -> Text("正在把镜头拼成成片…", color = Paper.muted)
                }
            }
            // The summary line appears only once the built reel file exists, not while building or
            // after a failed build.
            if (built != null) {
                Text(
                    text = footageSummary(plan, segments),
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // This box takes the height left under the player; the scrollbar is layered over the
            // script's right edge, which the 14dp end padding keeps clear.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(scroll)
                        .padding(top = 12.dp, end = 14.dp),
                ) {
                    // The brief card is skipped when there is no current version or it has no
                    // brief; the spacer still follows.
                    document.currentVersion?.brief?.let { brief ->
                        FootageBriefCard(brief, note, false)
                    }
                    Spacer(Modifier.height(16.dp))
                    FootageScriptView(
                        plan = plan,
                        segments = segments,
                        indexes = document.indexes,
                        workDirectory = workDirectory,
                        currentSeconds = currentTime,
                        onSeek = onSeek,
                    )
                }
                // It shares the column's ScrollState, so dragging it scrolls the script.
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter(scroll),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    style = LocalScrollbarStyle.current.copy(
                        thickness = 8.dp,
                        unhoverColor = Paper.rule,
                        hoverColor = Paper.muted,
                    ),
                )
            }
        }
    }
}
