package dordarex.desktop.ui

import dordarex.session.EditingSession
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
fun EditorScreen(session: EditingSession, onBack: () -> Unit, onSliceApproved: () -> Unit, env: AppEnv) {
    val state by session.state.collectAsState()
    val current by session.project.collectAsState()
    var layoutMode by remember { mutableStateOf(LayoutMode.LANDSCAPE) }
    val portrait = layoutMode == LayoutMode.PORTRAIT
    var player by remember { mutableStateOf<VideoPlayer?>(null) }
    // Keyed on session, so the player is disposed when the session changes or the screen leaves
    // composition. It reads player at that moment, so the latest instance is the one disposed.
    DisposableEffect(session) { onDispose { player?.dispose() } }
    var previewError by remember { mutableStateOf<String?>(null) }
    // 非 null = 预览渲染中（0.0..1.0）
    var previewProgress by remember { mutableStateOf<Double?>(null) }
    var perceivedFrame by remember { mutableStateOf<ImageBitmap?>(null) }
    val batchRunning by env.batchRunning.collectAsState()

    // 预览区：播放器 > 渲染进度 > 错误 > 抽到的帧 > 占位文字
    val previewBox: @Composable (Modifier) -> Unit = { boxModifier ->
        val activePlayer = player
        Box(
            boxModifier.background(Paper.player, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Copied into locals because delegated state properties cannot be smart-cast after the
            // null checks below.
            val progress = previewProgress
            val frame = perceivedFrame
            // A running render takes priority over an existing player, so the player is shown only
            // while previewProgress is null.
            if (activePlayer != null && progress == null) {
                VideoPlayerView(activePlayer, Modifier.fillMaxSize())
            } else if (progress != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Progress is truncated, not rounded: 0.457 shows as 45%.
                    Text("正在生成预览 ${(progress * 100).toInt()}%", color = Paper.background)
                    // Portrait uses 80% of the box width; landscape uses a fixed 320dp.
                    LinearProgressIndicator(
                        progress = { progress.toFloat() },
                        modifier = if (portrait) Modifier.fillMaxWidth(0.8f) else Modifier.width(320.dp),
                        color = Paper.highlight,
                    )
                }
            } else if (previewError != null) {
                Text("预览没生成出来：$previewError", Modifier.padding(16.dp), color = Paper.highlight)
            } else if (frame != null && state !is EditingSession.State.Ready) {
                // The extracted frame is shown only before the session reaches Ready; once Ready,
                // the placeholder text is shown instead, even if a frame exists.
                Image(
                    BitmapPainter(frame),
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(
                    if (state is EditingSession.State.Ready) "正在准备预览…" else "成片会在这里",
                    color = Paper.muted,
                )
            }
        }
    }

    // 批准所选主题；有切出的子片段才起切片批处理
    val approveTopics: (List<Topic>) -> Unit = { chosen ->
        val children = session.approveTopics(chosen)
        if (children.isNotEmpty()) {
            // Reached only when approveTopics returned at least one child, so an empty approval
            // neither starts a batch nor calls onSliceApproved.
            startSliceBatch(env, current.name, children)
            onSliceApproved()
        }
    }

    // 跳到指定秒数，暂停中则顺带开始播放
    val seekAndPlay: ((Double) -> Unit)? = player?.let { p ->
        { seconds: Double ->
            p.seek(seconds)
            // play is called only when paused, so seeking during playback only moves the position.
            if (!p.playing.value) {
                p.play()
            }
        }
    }
}
