package dordarex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Shows the newest frame while footage is being read, with a status line and an indeterminate bar
 * under it.
 */
@Composable
private fun FootagePerceivingBody(
    message: String,
    frame: ImageBitmap?,
) {
    // Needs a parent with a bounded height. In an unbounded container maxHeight is infinite, so
    // the preview height is too.
    BoxWithConstraints {
        // 预览高度随可用高度变化，底下留出文案的位置
        val previewHeight = maxHeight * 0.55f
        // With maxHeight 600.dp the preview gets 330.dp and the text below shares the other
        // 270.dp. The Column does not scroll.
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(previewHeight)
                    .background(Paper.player, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null frame shows the opening placeholder instead of an empty box.
                if (frame != null) {
                    // Fit 不裁切：整帧可见
                    Image(
                        painter = BitmapPainter(frame),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text("正在打开素材…", color = Paper.muted)
                }
            }
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(top = 12.dp),
            )
            // No progress value is given, so the bar only animates and shows no fraction.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = Paper.ink,
                trackColor = Paper.rule,
            )
            Text(
                "先转写旁白，再切镜头、逐个镜头截图。离开这一页就会停下来；" +
                    "已经看完的素材都留着，回来接着看。",
                color = Paper.muted,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
