package dordarex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Suppress("unused")
private val keepImports: List<Modifier> = listOf(Modifier.fillMaxWidth(), Modifier.height(1.dp))

/**
 * 预览窗：显示视频帧，点击画面或按钮切换播放/暂停，下方为进度条与时间码。
 */
@Composable
fun VideoPlayerView(player: VideoPlayer, modifier: Modifier = Modifier) {
    val frame by player.frame.collectAsState()
    val posSec by player.position.collectAsState()
    val playing by player.playing.collectAsState()
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Closes the player when this view leaves composition or a different player is passed in.
    DisposableEffect(player) { onDispose { player.close() } }

    Column(modifier = modifier.background(Paper.player)) {
        // 画面区：点击切换播放/暂停
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).clickable { player.toggle() },
            contentAlignment = Alignment.Center,
        ) {
            val img = frame
            if (img != null) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Fits the whole frame inside the canvas at its own aspect ratio and centres
                    // it. For example, a 1920×1080 frame in a 960×720 canvas gives scale 0.5, a
                    // 960×540 image, left 0 and top 90.
                    val scale = minOf(size.width / img.width, size.height / img.height)
                    val w = img.width * scale; val h = img.height * scale
                    val left = (size.width - w) / 2f; val top = (size.height - h) / 2f
                    val canvas = drawContext.canvas
                    canvas.save()
                    canvas.translate(left, top)
                    canvas.scale(scale, scale)
                    canvas.drawImage(img, Offset.Zero, Paint())
                    canvas.restore()
                }
            } else {
                Text("正在打开预览…", color = Paper.muted)
            }
            // 暂停时中心大播放符号（paper 极简）
            if (!playing && img != null) {
                Text("▶", modifier = Modifier.align(Alignment.Center).padding(8.dp), color = Paper.background)
            }
        }
        // 极简控制条：播放/暂停 钮 + 浅细 slider + 时间码
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { player.toggle() }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(if (playing) "❚❚" else "▶", color = Paper.background)
            }
            // The 0.01 floor keeps the slider range non-empty when the duration is zero or
            // negative.
            val dur = maxOf(0.01f, player.duration.toFloat())
            // While the user drags, the slider shows the drag value rather than the playback
            // position. It is clamped because a position can fall outside 0..dur.
            val shown = (dragging ?: posSec.toFloat()).coerceIn(0f, dur)
            Slider(
                value = shown,
                onValueChange = { v: Float -> dragging = v },
                valueRange = 0f..dur,
                modifier = Modifier.weight(1f).height(24.dp),
                onValueChangeFinished = { dragging?.let { player.seek(it) }; dragging = null },
                colors = SliderDefaults.colors(
                    thumbColor = Paper.highlight,
                    activeTrackColor = Paper.highlight,
                    inactiveTrackColor = Paper.rule.copy(alpha = 0.35f),
                ),
                thumb = {
                    Box(Modifier.size(12.dp).background(Paper.highlight, CircleShape))
                },
                track = { state ->
                    SliderDefaults.Track(sliderState = state, modifier = Modifier.height(3.dp))
                },
            )
            // The left time follows the drag, so it previews the seek target.
            Text("${clockText(shown.toDouble())} / ${clockText(player.duration)}", modifier = Modifier.padding(start = 10.dp), color = Paper.muted)
        }
    }
}

/**
 * Rounds to whole seconds and clamps negatives to 0, so 125.6 gives "2:06". Minutes never roll
 * over into hours.
 */
fun clockText(seconds: Double): String {
    val s = seconds.coerceAtLeast(0.0).roundToInt()
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/** 帧丢弃判定：clock - pts > 2/fps → 跳过这一帧 */
fun shouldSkip(clock: Double, pts: Double, fps: Double): Boolean =
    (clock - pts) > (2.0 / fps)
