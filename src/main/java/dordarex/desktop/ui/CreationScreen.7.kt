package dordarex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 发起创作弹窗主体：写下想做什么与目标时长，确认后交给编导。
@Composable
private fun CreationIdeaDialogContent(
    idea: MutableState<String>,
    seconds: MutableState<String>,
    onClose: () -> Unit,
    onSave: (String) -> Unit,
) {
    Column(
        Modifier.width(520.dp).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("说说你想做什么", color = Paper.ink,
            fontFamily = songti, fontSize = 24.sp)
        Text("不用上传素材。写下想做的视频：讲什么、给谁看、多长。编导会先写分镜给你看，放行后 AI 逐场生成画面与配音。",
            style = MaterialTheme.typography.labelMedium, color = Paper.muted)

        // The idea field is unfiltered and multi-line in a fixed 160dp box. Whitespace-only text
        // still counts as blank for the button.
        OutlinedTextField(
            value = idea.value,
            onValueChange = { idea.value = it },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            placeholder = { Text("想做什么（必填）") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Paper.ink, unfocusedBorderColor = Paper.rule,
                cursorColor = Paper.redPen,
            ),
        )
        // 时长只留数字，最多三位。
        OutlinedTextField(
            value = seconds.value,
            onValueChange = { seconds.value = it.filter(Char::isDigit).take(3) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("目标时长（秒）") },
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Cancel leaves idea and seconds untouched. They are caller-owned state, so reopening
            // can show the last draft if the caller keeps it.
            TextButton(onClose) { Text("取消", color = Paper.muted) }
            Spacer(Modifier.width(8.dp))
            // Only a non-blank idea enables the button. The duration may be left empty, and the
            // digit filter above caps it at 999, so pasting "1a2b" yields 12.
            PaperButton(
                onClick = { onSave(ideaText(idea.value, seconds.value)) },
                enabled = idea.value.isNotBlank(),
            ) { Text("下一步") }
        }
    }
}
