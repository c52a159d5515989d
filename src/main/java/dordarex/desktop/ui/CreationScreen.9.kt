package dordarex.desktop.ui

import dordarex.protocol.CreationDocument
import dordarex.protocol.CreationVersion
import dordarex.protocol.roundHalfAwayFromZero
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

// This file holds part of the screen's file-level code: the body shown once a
// creation is ready, with its player, build status, summary and storyboard list.
// Members used here but declared elsewhere in the class:
//   fun creationSummary(version: CreationVersion, scenes: Map<String, SceneAsset>): String
//   fun StoryboardCard(version: CreationVersion, hasVoice: Boolean, initiallyExpanded: Boolean)
//   fun MarginNote(text: String)

@Composable
private fun BoxWithConstraintsScope.readyBodyContent(
    built: File?,
    version: CreationVersion,
    document: CreationDocument,
    scroll: ScrollState,
    player: VideoPlayer?,
    buildError: String?,
    hasVoice: Boolean,
) {
    // The player gets 55% of the available height, e.g. 440dp of 800dp, and stays fixed while the
    // list below scrolls.
    val playerHeight = maxHeight * 0.55f
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxWidth().height(playerHeight).background(Paper.player, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A live player takes precedence over a build error. With neither, the progress
            // message shows.
            when {
                player != null -> VideoPlayerView(player, Modifier.fillMaxSize())
                buildError != null -> Text(buildError, color = Paper.highlight, modifier = Modifier.padding(16.dp))
                else -> Text("正在把每一场拼成成片…", color = Paper.muted)
            }
        }
        // The summary appears only once a built file exists.
        if (built != null) {
            Text(creationSummary(version, document.scenes), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 10.dp))
        }
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(top = 12.dp)) {
            StoryboardCard(version, hasVoice = hasVoice, initiallyExpanded = false)
            Spacer(Modifier.height(16.dp))
            MarginNote("每一场")
            version.storyboard.scenes.forEachIndexed { index, scene ->
                val asset = version.sceneKeys.getOrNull(index)?.let { document.scenes[it] }
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // Built asset seconds win over the planned duration and are rounded half away
                    // from zero, so 2.5 shows as 3 and 2.4 as 2.
                    Text(
                        "第 ${index + 1} 场 · ${scene.purpose} · ${(asset?.seconds ?: scene.durationSeconds).roundHalfAwayFromZero().toInt()} 秒" +
                            (asset?.tier?.displayName?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Narration takes precedence over overlay text. A scene with neither shows
                    // only its header and visual prompt.
                    if (scene.hasNarration) {
                        Text(scene.narration, style = MaterialTheme.typography.bodyLarge)
                    } else if (scene.overlayText != null) {
                        Text("画面字「${scene.overlayText}」", style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(scene.visualPrompt, color = Paper.muted, style = MaterialTheme.typography.labelMedium)
                }
                HorizontalDivider(color = Paper.rule)
            }
        }
    }
}

private fun storyboardCardLine(value: String): CharSequence {
    return "- " + value
}
