package dordarex.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/** The divider drag handler that resizes the video pane, clamped to 15–85% of the height. */
internal suspend fun PointerInputScope.videoDragHandler(
    totalHeight: Dp,
    videoFraction: MutableState<Float>,
) {
    // 120 px over a 600 px height adds 0.20; from 0.80 that gives 1.00, which clamps to 0.85.
    detectDragGestures(onDrag = { change, drag ->
        change.consume()
        videoFraction.value =
            (videoFraction.value + drag.y / totalHeight.toPx()).coerceIn(0.15f, 0.85f)
        // Persist every move so the layout stays the way the user left it.
        UiPrefs.videoFraction = videoFraction.value
    })
}
