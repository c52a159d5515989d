package dordarex.desktop.ui

import dordarex.desktop.AppDirs
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The default file name for an export of [projectName], stamped with [now].
 */
public fun suggestedExportName(projectName: String, now: LocalDateTime = LocalDateTime.now()): String {
    // The stamp only goes down to the second, so two names suggested within the same second are
    // identical.
    val stamp = now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    return exportFileName(projectName, stamp)
}

/**
 * The file the save panel's answer resolves to, or `null` when the panel was cancelled or the name
 * was left empty. A blank directory falls back to [fallbackDir]. Pure, so the path logic is testable
 * without opening a window.
 */
internal fun exportTargetOf(directory: String?, file: String?, fallbackDir: File): File? {
    // A whitespace-only name counts as cancelled. The directory is not trimmed; only a blank one
    // is replaced.
    val name = file?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val dir = directory?.takeIf { it.isNotBlank() }?.let(::File) ?: fallbackDir
    // Exports are always `.mp4`; add the extension when the name lacks it.
    return File(dir, ensureMp4(name))
}

/** [name] with `.mp4` appended, unless it already ends with it (ignoring case). */
public fun ensureMp4(name: String): String =
    if (name.endsWith(".mp4", ignoreCase = true)) name else "$name.mp4"

/**
 * Whether the app has to ask before writing [target].
 *
 * Only a name that got `.mp4` appended by [ensureMp4] needs confirming, and only when [target]
 * already [exists]. An empty or missing [typed] never does.
 */
public fun mustConfirmOverwrite(
    typed: String?,
    target: File,
    exists: (File) -> Boolean = { it.exists() },
): Boolean {
    val raw = typed?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    // ensureMp4 returns a name that already ends in `.mp4` (any case) unchanged, so such a name
    // never asks here. `clip` becomes `clip.mp4` and may ask; `clip.MP4` never does.
    if (ensureMp4(raw) == raw) return false
    return exists(target)
}

/**
 * The next free name for [target]'s name: `export.mp4` → `export (2).mp4`, then `(3)`, asking
 * [exists] for each; `null` when every number below 1000 is taken.
 *
 * Never returns [target] itself, since a suggestion that names the file that collided is just the
 * overwrite button worn differently.
 */
public fun suggestNonColliding(target: File, exists: (File) -> Boolean = { it.exists() }): File? {
    val dir = target.parentFile
    val name = target.name
    val dot = name.lastIndexOf('.')
    // `dot > 0` keeps a leading dot in the stem. `.mp4` has no extension here and becomes `.mp4
    // (2)`.
    val stem = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    // A name that has already been numbered reads `root (n)`, so continue from its number and keep
    // its root; rebasing on the full stem would produce `root (2) (2)` and lose the series.
    val numbered = Regex("""^(.+) \((\d+)\)$""").find(stem)
    val root = numbered?.groupValues?.get(1) ?: stem
    // Continue after the name's own number: `export (7).mp4` tries `(8)` first, and an unnumbered
    // name tries `(2)`. A number too large for Int falls back to 1 but keeps the stripped root.
    val start = numbered?.groupValues?.get(2)?.toIntOrNull() ?: 1
    // The range stops below 1000, so a start of 999 or more yields an empty sequence and the
    // result is null.
    return (start + 1 until 1000)
        .asSequence()
        .map { File(dir, "$root ($it)$ext") }
        .firstOrNull { !exists(it) }
}

/**
 * The directory a save panel should open in: the one that last took an export, or [fallback] when
 * none is stored or it is no longer a directory.
 */
internal fun rememberedExportDir(
    stored: String? = UiPrefs.lastExportDir,
    fallback: File = AppDirs.exports,
): File =
    stored?.let(::File)?.takeIf { it.isDirectory } ?: fallback

/**
 * Remembers an [ExportPicker] that hands each picked file to the latest [onPicked].
 */
@Composable
public fun rememberExportPicker(onPicked: (File) -> Unit): ExportPicker {
    val latest = rememberUpdatedState(onPicked)
    // Built once with no keys, so the same instance and whatever it holds survive recomposition.
    // rememberUpdatedState still lets it call the newest onPicked.
    return remember { ExportPicker { latest.value(it) } }
}

/**
 * Opens the OS save panel (AWT [FileDialog]) in [initialDir] with [suggestedName] filled in, and
 * returns where the export should go and whether that needs confirming, or `null` when cancelled.
 */
public fun chooseExportTarget(
    suggestedName: String,
    parent: Frame? = null,
    initialDir: File = rememberedExportDir(),
): ExportChoice? {
    val fd = FileDialog(parent, "导出成片到…", FileDialog.SAVE)
    fd.directory = initialDir.path
    fd.file = suggestedName
    fd.isVisible = true // blocks until the user decides
    // Kept as typed because mustConfirmOverwrite must see the name before `.mp4` is appended.
    val typed = fd.file
    val picked = exportTargetOf(fd.directory, typed, initialDir) ?: return null
    // Remembered even when the name still needs confirming, so the next export opens here.
    UiPrefs.lastExportDir = picked.parentFile?.path
    return ExportChoice(picked, mustConfirmOverwrite(typed, picked))
}

/**
 * Asks before an export lands on a name the folder already holds, offering a free numbered name
 * besides when there is one. Shows nothing while [picker] has no collision.
 */
@Composable
public fun ExportOverwriteDialog(picker: ExportPicker) {
    val choice = picker.collision ?: return
    // Recomputed only when a new collision comes up.
    val alternative = remember(choice) { suggestNonColliding(choice.target) }
    AlertDialog(
        onDismissRequest = { picker.dismiss() },
        confirmButton = {
            Row(verticalAlignment = Alignment.Top) {
                if (alternative != null) {
                    PaperButton(onClick = { picker.pick(alternative) }) {
                        Text("存成《${alternative.name}》", maxLines = 1)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                TextButton(onClick = { picker.pick(choice.target) }) {
                    Text("替换", color = Paper.redPen)
                }
            }
        },
        dismissButton = { TextButton(onClick = { picker.dismiss() }) { Text("取消") } },
        title = { Text("这个位置已经有成片了") },
        text = {
            Column {
                Text("「${choice.target.parentFile?.path.orEmpty()}」里已经有一个《${choice.target.name}》。")
                Spacer(Modifier.height(8.dp))
                Text(
                    if (alternative != null) "覆盖会把原来那份删掉，找不回来。想两份都留着就存成《${alternative.name}》。"
                    else "覆盖会把原来那份删掉，找不回来。这个名字后面的序号已经用到头了，想留着旧的就取消，回去自己起个名。",
                    style = MaterialTheme.typography.labelMedium,
                    color = Paper.muted,
                )
            }
        },
        containerColor = Paper.background,
        titleContentColor = Paper.ink,
        textContentColor = Paper.ink,
    )
}
