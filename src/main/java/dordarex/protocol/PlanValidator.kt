/*
 * Collects every problem in an edit plan before failing, so one thrown PlanValidationError reports
 * all issues together.
 */
package dordarex.protocol

object PlanValidator {
    fun validate(plan: EditPlan, transcripts: Map<String, Transcript>, knownCaptionStyles: Set<String>) {
        val issues = ArrayList<String>()
        if (plan.clips.isEmpty()) issues.add("计划至少要有一个选段")
        plan.clips.forEachIndexed { index, clip ->
            val n = index + 1
            val transcript = transcripts[clip.sourceID]
            // A clip whose source is missing skips its index checks, since there is no word count
            // to test against.
            if (transcript == null) { issues.add("选段 $n：源 ${clip.sourceID} 不存在"); return@forEachIndexed }
            val maxIndex = transcript.words.size - 1
            // At most one index problem is reported per clip; with an empty transcript maxIndex is
            // -1, so any index fails.
            if (clip.startWordIndex !in 0..maxIndex) issues.add("选段 $n：起始词序号 ${clip.startWordIndex} 超出范围，源 ${clip.sourceID} 只有 0 到 $maxIndex")
            else if (clip.endWordIndex !in 0..maxIndex) issues.add("选段 $n：结束词序号 ${clip.endWordIndex} 超出范围，源 ${clip.sourceID} 只有 0 到 $maxIndex")
            else if (clip.startWordIndex > clip.endWordIndex) issues.add("选段 $n：起始词序号 ${clip.startWordIndex} 大于结束词序号 ${clip.endWordIndex}")
        }
        if (plan.captionStyleID !in knownCaptionStyles) issues.add("字幕样式 ${plan.captionStyleID} 不存在，可用：${knownCaptionStyles.sorted().joinToString(", ")}")
        if (issues.isNotEmpty()) throw PlanValidationError(issues)
    }
}
