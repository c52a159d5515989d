package dordarex.desktop.ui

import dordarex.protocol.CreationDocument
import dordarex.protocol.CreationVersion
import dordarex.protocol.SceneAsset
import dordarex.protocol.clock
import dordarex.session.CreationSession
import dordarex.session.SceneProducer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
private fun ReadyBody(
    version: CreationVersion, document: CreationDocument,
    hasVoice: Boolean, player: VideoPlayer, built: File?, buildError: String?,
) {
    // Remembered outside the width branch, so both layouts share one scroll position when the
    // window crosses the breakpoint.
    val scroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 860 dp or wider the player and record sit side by side with a 54/46 width split.
        val staged = maxWidth >= 860.dp      // 窄窗让记录垂直堆叠
        if (staged) {
            Row(Modifier.fillMaxSize().verticalScroll(scroll), verticalAlignment = Alignment.CenterVertically) {
                PlayerColumn(built, version, document, player, buildError, small = false, Modifier.weight(0.54f))
                RecordColumn(version, document, hasVoice, Modifier.weight(0.46f).padding(start = 24.dp))
            }
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
                PlayerColumn(built, version, document, player, buildError, small = true)
                RecordColumn(version, document, hasVoice, Modifier.fillMaxWidth().padding(top = 18.dp))
            }
        }
    }
}

/** Summary line: total duration · scene count · tier summary · caption style. */
fun creationSummary(version: CreationVersion, scenes: Map<String, SceneAsset>): String {
    val duration = version.storyboard.scenes.mapIndexed { i, scene ->
        val asset = version.sceneKeys.getOrNull(i)?.let { scenes[it] }
        // Each scene counts the longer of its render length and its produced asset's length.
        // Example: render 4.0 s with asset 5.2 s gives 5.2 s. A scene without an asset counts
        // render length only.
        maxOf(SceneProducer.renderSeconds(scene, null), asset?.seconds ?: 0.0)
    }.sum()
    return listOf(
        "成片 ${clock(duration)}",
        "${version.storyboard.scenes.size} 场",
        CreationSession.tierSummary(version, scenes),
        "字幕 ${captionStyleName(version.storyboard.captionStyleID)}"
    ).joinToString(" · ")
}

/** Short Chinese label for a caption style id; unknown ids are returned unchanged. */
fun captionStyleName(id: String): String = when (id) {
    "bold" -> "粗黑描边"
    "bar" -> "底条"
    "clean" -> "干净白字"
    "none" -> "不加字幕"
    else -> id
}
