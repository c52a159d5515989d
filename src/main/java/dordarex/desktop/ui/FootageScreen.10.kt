package dordarex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One label/value row in the footage report card. */
@Composable
private fun FootageCardRow(label: String, value: String) {
    // Column stacks the muted label above its value rather than beside it.
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Paper.muted)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A small margin note in red pen. */
@Composable
private fun FootageMarginNote(text: String) {
    // Fixed 12sp ignores the theme's type scale; bottom padding leaves 2dp between consecutive
    // notes.
    Text(
        text,
        color = Paper.redPen,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}
