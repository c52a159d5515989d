/*
 * Copies the chosen file to the output path, probes the copy and publishes its path, status text
 * and export time through Compose states. Errors set the failure flag and status instead. The busy
 * flag and the page's export work are cleared however the call ends.
 */
package dordarex.desktop.ui

import dordarex.desktop.platform.Ffmpeg
import dordarex.desktop.render.copyAtomically
import dordarex.protocol.Project
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException

/** Copies the chosen file to the export location and reports its media info and size. */
internal suspend fun exportFootage(
  file: File?,
  output: File,
  env: AppEnv,
  project: Project,
  exportFile: MutableState<File?>,
  exportStatus: MutableState<String?>,
  lastExportedAt: MutableState<Long?>,
  exportFailed: MutableState<Boolean>,
  exporting: MutableState<Boolean>,
) {
  try {
    // A null file throws IllegalArgumentException, which is reported below as an ordinary export
    // failure.
    val source = requireNotNull(file)
    copyAtomically(source, output)
    // If the probe fails, info stays null and the status shows a duration of 0 and 0×0 instead of
    // failing the export.
    val info = runCatching { Ffmpeg.probe(output.path) }.getOrNull()
    exportFile.value = output
    val sizeBytes = output.length()
    // Decimal units, truncated: 999_999 bytes shows as 999 KB, and 2_500_000 as 2 MB.
    val size = if (sizeBytes < 1_000_000) "${sizeBytes / 1_000} KB" else "${sizeBytes / 1_000_000} MB"
    exportStatus.value =
      "成片已导出：${output.name} · ${clock(info?.duration ?: 0.0)} · " +
        "${info?.width ?: 0}×${info?.height ?: 0} · $size"
    lastExportedAt.value = System.currentTimeMillis()
  } catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation is not reported as a failed export.
    throw e
  } catch (e: Exception) {
    exportFailed.value = true
    exportStatus.value = "导出失败：${e.message ?: e.toString()}"
  } finally {
    // Runs on success, failure and cancellation alike.
    exporting.value = false
    env.setPageWork(project.id, "export", false)
  }
}
