/*
 * Renders one entry of a project list: a 56dp square thumbnail with an optional duration label,
 * then the project name with an optional badge, then a status slot the caller supplies.
 * ProjectRowContent builds the row, and ProjectThumbnail loads the image file asynchronously.
 * Until a bitmap exists, ProjectThumbnail shows the FilmMark drawing instead. clock formats the
 * duration label. EmptyProjects is a separate prompt for when there is nothing to list, passing
 * its callback and enabled flag straight to PaperButton.
 */
package dordarex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ProjectThumbnail(imageFile: File?, durationSeconds: Double?) {
    // Keyed on the path, so switching to a different file resets the bitmap to null and shows the
    // placeholder until the new decode finishes; the same path keeps its bitmap across
    // recompositions.
    var bitmap by remember(imageFile?.path) { mutableStateOf<ImageBitmap?>(null) }
    // Decode the thumbnail off the UI thread; unreadable files leave the placeholder.
    LaunchedEffect(imageFile?.path) {
        // A null file, a missing path or a directory gives null, as does any decode exception
        // caught by runCatching. A path change restarts the effect and cancels a decode still in
        // flight.
        bitmap = imageFile?.takeIf { it.isFile }?.let { file ->
            withContext(Dispatchers.IO) {
                // The whole file is read into memory before Skia decodes it.
                runCatching { org.jetbrains.skia.Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
            }
        }
    }
    Box(
        modifier =
            Modifier
                .size(56.dp)
                .background(Paper.card),
        contentAlignment = Alignment.BottomEnd,
    ) {
        // Copied into a local val so the null check smart-casts; the delegated state property
        // cannot be smart-cast.
        val image = bitmap
        if (image != null) {
            // Crop fills the square and trims the longer side instead of leaving empty bands.
            Image(
                painter = BitmapPainter(image),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            FilmMark(modifier = Modifier.align(Alignment.Center).size(22.dp))
        }
        // Zero, negative or null durations get no label; the Box alignment puts the label in the
        // bottom-end corner.
        if (durationSeconds != null && durationSeconds > 0) {
            Text(
                text = clock(durationSeconds),
                modifier = Modifier.background(Paper.player.copy(alpha = 0.8f)).padding(horizontal = 3.dp, vertical = 1.dp),
                color = Paper.background,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
fun ProjectRowContent(
    name: String,
    isChild: Boolean,
    imageFile: File?,
    durationSeconds: Double?,
    badge: String? = null,
    status: @Composable () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Child rows get a small leading mark, which pushes the thumbnail right by 24dp (6 + 12 +
        // 6).
        if (isChild) {
            FilmMark(modifier = Modifier.padding(start = 6.dp, end = 6.dp).size(12.dp), color = Paper.muted)
        }
        ProjectThumbnail(imageFile, durationSeconds)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = name,
                    color = Paper.ink,
                    fontSize = 18.sp,
                    fontFamily = Songti,
                )
                // The spacer is added only together with the badge, so a row without a badge has
                // no trailing gap.
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    Tag(badge, Paper.card)
                }
            }
            Spacer(Modifier.height(4.dp))
            status()
        }
    }
}

/**
 * Draws a rounded outline with two square holes on each side, all sized from the width; at 22dp
 * each hole is about 3.08dp and the stroke about 1.54dp.
 */
@Composable
private fun FilmMark(modifier: Modifier = Modifier, color: Color = Paper.muted) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val hole = w * 0.14f
        drawRoundRect(color, cornerRadius = CornerRadius(w * 0.12f, w * 0.12f), style = Stroke(w * 0.07f))
        for (i in 0..1) {
            // Hole centres sit at 28% of the height for i = 0 and 64% for i = 1.
            val y = h * (0.28f + 0.36f * i)
            drawRect(color, Offset(w * 0.10f, y - hole / 2), Size(hole, hole))
            drawRect(color, Offset(w * 0.76f, y - hole / 2), Size(hole, hole))
        }
    }
}

/**
 * Rounds to whole seconds, then gives minutes:seconds with the seconds zero-padded; minutes never
 * roll into hours. For example, 125.6 becomes 126 and then "2:06", and 3725 becomes "62:05".
 */
fun clock(seconds: Double): String {
    val total = round(seconds).toInt()
    return "${total / 60}:" + (total % 60).toString().padStart(2, '0')
}

@Composable
fun EmptyProjects(onPick: () -> Unit, enabled: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("选一段你说话的视频", color = Paper.ink, fontSize = 28.sp, fontFamily = Songti)
        Spacer(Modifier.size(8.dp))
        Text(
            "按住 Ctrl 可以一次选好几段，编导先听一遍，再和你商量怎么剪",
            color = Paper.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.size(20.dp))
        // The button shows disabled while enabled is false; onPick runs on click.
        PaperButton(onClick = onPick, enabled = enabled) {
            Text("选择视频")
        }
    }
}
