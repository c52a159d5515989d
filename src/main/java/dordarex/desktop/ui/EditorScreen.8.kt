package dordarex.desktop.ui

import dordarex.desktop.platform.MediaInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Lays out the preview and script panes inside a BoxWithConstraints. It uses a row in portrait and
// a column otherwise, sizing the player from the available space.
@Composable
private fun BoxWithConstraintsScope.editorScreenBoxContent(
    portrait: Boolean,
    portraitFraction: MutableState<Float>,
    previewBox: @Composable (Modifier) -> Unit,
    scriptColumn: @Composable (Modifier) -> Unit,
    playerDelegate: MutableState<VideoPlayer?>,
    sourceInfoDelegate: MutableState<MediaInfo?>,
    videoFraction: MutableState<Float>,
) {
    if (portrait) {
        // 竖屏 → 横向：预览在左（宽度可拖），脚本在右（占满剩余），中间一条竖向分隔条。
        val totalW = maxWidth
        // The upper bound is floored at 160.dp so the range stays valid when the pane is narrower
        // than 380.dp, since coerceIn throws if min exceeds max. For example, at totalW = 1000.dp
        // and a fraction of 0.4, the preview gets 400.dp, which lies within 160..780.
        val videoW = (totalW * portraitFraction.value).coerceIn(160.dp, (totalW - 220.dp).coerceAtLeast(160.dp))
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            previewBox(Modifier.width(videoW).fillMaxHeight())
            // 纵向分隔条；光标用 AWT 的真实 Cursor。
            val verticalSplitterModifier = Modifier
                .width(16.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(java.awt.Cursor(java.awt.Cursor.E_RESIZE_CURSOR)))
            // The handler is keyed on totalW, and so is pointerInput, so a resize restarts the
            // drag with the new width.
            val portraitDragHandler = remember(totalW) { PortraitDragHandler(totalW, portraitFraction) }
            Box(
                verticalSplitterModifier.pointerInput(totalW, portraitDragHandler),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.width(4.dp).height(56.dp).background(Paper.rule, RoundedCornerShape(2.dp)),
                )
            }
            // weight(1f) gives the script whatever remains after the preview and the 16.dp
            // splitter.
            scriptColumn(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // 横屏 → 纵向：预览在上，脚本在下。
        // 预览高度取「按比例撑满宽度的高度」与「总高度×视频占比 videoFraction」的较小者，
        // 给下方脚本留出空间；再限制在上下界之间。拖动分隔条可调整占比。
        val totalH = maxHeight
        val aspect = playerAspect(
            playerDelegate.value?.width,
            playerDelegate.value?.height,
            sourceInfoDelegate.value?.displayWidth,
            sourceInfoDelegate.value?.displayHeight,
        )
        val fullH = maxWidth / aspect
        // This keeps the preview no taller than the video at full width. For example, with
        // maxWidth = 800.dp and a 16:9 aspect, fullH is 450.dp, so 900.dp × 0.6 = 540.dp is capped
        // to 450.dp.
        val defaultH = (totalH * videoFraction.value).coerceAtMost(fullH)
        // The upper bound is floored at 120.dp for the same reason. At least 140.dp is left for
        // the script whenever totalH exceeds 260.dp.
        val videoH = defaultH.coerceIn(120.dp, (totalH - 140.dp).coerceAtLeast(120.dp))
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            previewBox(Modifier.fillMaxWidth().height(videoH))
            // 横向分隔条；光标用 AWT 的真实 Cursor。
            val horizontalSplitterModifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .pointerHoverIcon(PointerIcon(java.awt.Cursor(java.awt.Cursor.N_RESIZE_CURSOR)))
            // This is keyed on totalH for the same reason.
            val landscapeDragHandler = remember(totalH) { LandscapeDragHandler(totalH, videoFraction) }
            Box(
                horizontalSplitterModifier.pointerInput(totalH, landscapeDragHandler),
                // 分隔柄居中。
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.width(56.dp).height(4.dp).background(Paper.rule, RoundedCornerShape(2.dp)),
                )
            }
            scriptColumn(Modifier.weight(1f).fillMaxWidth())
        }
    }
}
