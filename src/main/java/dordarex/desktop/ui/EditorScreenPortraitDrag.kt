package dordarex.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

/** The divider drag handler that resizes the portrait pane, clamped to 25–60% of the width. */
internal suspend fun PointerInputScope.portraitDragHandler(
    totalWidth: Dp,
    portraitFraction: MutableState<Float>,
) {
    // Drag deltas are in pixels, so dividing by the width in pixels gives a fraction: 80 px across
    // 800 px adds 0.10.
    detectDragGestures(onDrag = { change, drag ->
        change.consume()
        portraitFraction.value =
            (portraitFraction.value + drag.x / totalWidth.toPx()).coerceIn(0.25f, 0.60f)
        // Persist every move so the pane keeps this width.
        UiPrefs.portraitVideoFraction = portraitFraction.value
    })
}
