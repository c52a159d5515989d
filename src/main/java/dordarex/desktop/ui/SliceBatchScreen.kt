/*
 * Shows live progress for a SliceBatch by collecting its items and isRunning flows, so the screen
 * recomposes whenever the batch publishes new state. Each row shows its position, title and status
 * text; finished rows reload the project list from env.store, find the entry by id and pass it to
 * onOpen. The top back button is always shown, and the footer return button appears only after the
 * batch stops running.
 */
package dordarex.desktop.ui

import dordarex.protocol.Project
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 切片批处理进度页：列出各切片当前阶段，完成行可点进项目。 */
@Composable
fun SliceBatchScreen(env: AppEnv, batch: SliceBatch, onBack: () -> Unit, onOpen: (Project) -> Unit) {
    // Each new items list recomposes both the header count and the list below.
    val items by batch.items.collectAsState()
    val running by batch.isRunning.collectAsState()
    Column(modifier = Modifier.fillMaxSize().padding(28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← 返回") }
            Spacer(Modifier.width(8.dp))
            Text("《${batch.parentName}》切片", style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        // With 5 items of which 2 are finished this reads "2/5 已处理"; an empty list reads "0/0".
        Text(
            "${items.count { it.isFinished }}/${items.size} 已处理",
            color = Paper.redPen,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = Paper.rule)
        // weight(1f) gives the list only the height left over, so the footer button stays visible
        // below it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by item id, so each keeps its identity and remembered click handler
            // as statuses update; Compose requires these keys to be unique.
            itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
                val open: () -> Unit = remember(env, item, onOpen) {
                    { env.store.load().firstOrNull { it.id == item.id }?.let(onOpen) }
                }
                // The store is read at click time; if no project with this id is found, the click
                // does nothing.
                val clickableMod = if (item.isFinished) {
                    Modifier.clickable(onClick = open)
                } else Modifier
                // clickable sits before padding, so the padded area also responds to taps.
                Column(modifier = Modifier.fillMaxWidth().then(clickableMod).padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("${index + 1}. ${item.title}", style = MaterialTheme.typography.bodyLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The spinner is shown only while a slice is in the Cutting stage; Failed
                        // is matched by type with is.
                        if (item.status == SliceBatch.Status.Cutting) {
                            CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Paper.ink, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            SliceBatch.statusText(item.status),
                            color = if (item.status is SliceBatch.Status.Failed) Paper.redPen else Paper.muted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                HorizontalDivider(color = Paper.rule)
            }
        }
        // The footer appears only once isRunning turns false.
        if (!running) {
            Spacer(Modifier.height(12.dp))
            PaperButton(onClick = onBack) { Text("完成 · 返回") }
        }
    }
}
