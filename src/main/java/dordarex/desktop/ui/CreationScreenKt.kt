package dordarex.desktop.ui

import dordarex.desktop.platform.MusicTracks
import dordarex.protocol.StoryboardScene
import dordarex.session.MusicLibrary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

fun storyboardLine(index: Int, scene: StoryboardScene): String {
    // index is zero-based, so index 0 prints as "1.". Narration shows only when hasNarration is
    // set, and overlay text only when non-null. The visual prompt always comes last.
    var text = "${index + 1}. ${scene.purpose} · ${scene.durationSeconds} 秒"
    if (scene.hasNarration) text += " · 旁白「${scene.narration}」"
    scene.overlayText?.let { text += " · 画面字「$it」" }
    text += " · 画面「${scene.visualPrompt}」"
    return text
}

// 档位 / 配音 / 配乐，拼成一行。
fun mediaLine(tier: String, voice: String, hasVoice: Boolean, musicMood: String): String = "$tier / ${voiceName(voice, hasVoice)} / ${musicName(musicMood)}"

fun musicName(musicMood: String): String {
    if (MusicLibrary.isNone(musicMood)) return "无"
    return MusicLibrary.mood(musicMood).displayName
}

// 这个心情对应的配乐文件；选了「无」就没有配乐。
fun creationMusicFile(musicMood: String): File? {
    // The none choice is checked first, so it never reaches MusicLibrary.mood.
    if (MusicLibrary.isNone(musicMood)) return null
    return MusicTracks.file(MusicLibrary.mood(musicMood))
}

/**
 * hasVoice is checked first, so without a binding voice is ignored; any voice other than "male"
 * reads as female.
 */
fun voiceName(voice: String, hasVoice: Boolean): String = when {
    !hasVoice -> "没绑配音，只出字幕"
    voice == "male" -> "男声"
    else -> "女声"
}

// 卡片里的一行：标签 + 正文。
@Composable
private fun CardRow(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = Paper.muted)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

// 批注：红笔字、小一号，底下留一点空。
@Composable
private fun MarginNote(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = Paper.redPen,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}
