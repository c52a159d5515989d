package dordarex.desktop.ui

import dordarex.protocol.CutOption
import dordarex.protocol.FootageDiagnosis
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card listing the cut options of a footage diagnosis; tapping an option hands it to onPick.
@Composable
fun CutOptionsCard(diagnosis: FootageDiagnosis, onPick: (CutOption) -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Paper.card, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The count comes from the same list that is rendered below, so it always matches the
            // number of items shown.
            FootageMarginNote("编导看完素材，给你 ${diagnosis.options.size} 种剪法")
            diagnosis.options.forEachIndexed { index, option ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onPick(option) }
                        .background(Paper.background, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text(
                            "${index + 1}. ${option.title}",
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "约 ${clock(option.targetDurationSeconds)}",
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                    Text(
                        option.pitch,
                        style = MaterialTheme.typography.labelMedium,
                        color = Paper.muted,
                    )
                    // The extras line is left out entirely when neither sources nor mood are set.
                    cutOptionExtras(option)?.let { extra ->
                        Text(
                            extra,
                            style = MaterialTheme.typography.labelMedium,
                            color = Paper.muted,
                        )
                    }
                }
            }
        }
        Text(
            "不想要这几种？直接在下面说你想怎么剪。",
            style = MaterialTheme.typography.labelMedium,
            color = Paper.muted,
        )
    }
}

// Joins the sources used and the music mood of an option into one line, or null when both are empty.
fun cutOptionExtras(option: CutOption): String? {
    val uses = option.usesSources.takeIf { it.isNotEmpty() }?.joinToString("、")
    val mood = option.musicMood.takeIf { it.isNotEmpty() }
    // listOfNotNull drops a missing part, so the " · " separator only appears when both parts
    // exist. With usesSources ["A", "B"] and an empty musicMood, the result is "用 A、B". The final
    // takeIf turns an empty join into null.
    return listOfNotNull(uses?.let { "用 $it" }, mood?.let { "配乐 $it" })
        .joinToString(" · ")
        .takeIf { it.isNotEmpty() }
}
