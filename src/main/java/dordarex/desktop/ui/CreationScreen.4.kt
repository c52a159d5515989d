package dordarex.desktop.ui

import dordarex.protocol.CreationVersion
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// --- Producing: walk the storyboard scene by scene ---------------------------

@Composable
private fun ProducingBody(version: CreationVersion?, sceneStatus: List<String>) {
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
    ) {
        MarginNote("正在逐场生成")
        Text(
            "离开这一页就会停下来；已经做好的都留着，回来接着做。",
            color = Paper.muted,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        // A missing version, storyboard or scene list renders no rows, leaving just the notes and
        // the progress bar.
        val scenes = version?.storyboard?.scenes ?: emptyList()
        scenes.forEachIndexed { i, scene ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                // Numbering is 1-based, so index 0 shows as "1.".
                Text("${i + 1}.", Modifier.width(28.dp), style = MaterialTheme.typography.labelMedium)
                // The weight lets the scene text take whatever width remains between the fixed
                // number column and the status text.
                Column(Modifier.weight(1f)) {
                    // Narrated scenes show their narration; others fall back to the overlay text, then the purpose.
                    Text(
                        if (scene.hasNarration) scene.narration else scene.overlayText ?: scene.purpose,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        "${scene.durationSeconds} 秒 · ${scene.visualPrompt}",
                        color = Paper.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // sceneStatus is matched to scenes by index and may be shorter than the list; a
                // scene with no entry yet shows an empty status rather than throwing.
                Text(
                    sceneStatus.getOrElse(i) { "" },
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
            HorizontalDivider(color = Paper.rule)
        }
        Text(
            "生视频每场约 1–3 分钟；出图和文字卡几秒钟。",
            color = Paper.muted,
            modifier = Modifier.padding(top = 12.dp),
        )
        // With no progress value this bar is indeterminate, so it animates without reflecting how
        // many scenes are done.
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Paper.ink,
            trackColor = Paper.rule,
        )
    }
}
