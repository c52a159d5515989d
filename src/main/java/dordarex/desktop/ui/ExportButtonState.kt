package dordarex.desktop.ui

/** The export button's label and whether it can be pressed. */
data class ExportButtonState(val label: String, val enabled: Boolean)

/**
 * 导出按钮此刻的字样与能否点：导出中不能点；还没有成片不能点；刚导出完的 1.5 秒里显示「已导出」。
 * [exportNow] 先等于导出时刻，1.5 秒后刷新为当前时间。
 */
fun exportButtonState(hasSource: Boolean, exporting: Boolean, lastExportedAt: Long?, exportNow: Long): ExportButtonState =
    when {
        exporting -> ExportButtonState("导出中…", enabled = false)
        !hasSource -> ExportButtonState("导出", enabled = false)
        lastExportedAt != null && exportNow - lastExportedAt < 1500 -> ExportButtonState("已导出 ✓", enabled = true)
        else -> ExportButtonState("导出", enabled = true)
    }
