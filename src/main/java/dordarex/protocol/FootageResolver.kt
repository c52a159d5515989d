/*
 * Turns a footage plan into timed placed ranges in two passes over the segments. The first pass
 * expands each segment into units: a shot segment becomes one unit covering its chosen shots, and
 * a sentence segment becomes the render units that SentenceClipResolver and ClipResolver produce
 * for it. The second pass turns each unit into a PlacedRange, and speech times are computed only
 * then, from the unit's position among all units. A segment that cannot be resolved adds a warning
 * and is skipped instead of failing the whole plan. durationDeviation reruns resolve and compares
 * the total length with the brief's target and with the seconds available.
 */
package dordarex.protocol

import kotlin.math.max
import kotlin.math.min

/**
 * 把镜头段计划拼成可执行的成片时间线。
 */
object FootageResolver {

    /**
     * 解析得到的成片时间线:区间 + 用户可见的跳过警告。
     */
    data class Resolved(
        val ranges: List<PlacedRange>,
        val warnings: List<String>,
    )

    /** 展开后的一个渲染单元(旁白段拆成的各渲染单元各自成段,镜头段原样)。 */
    private data class ExpandedUnit(
        val segmentIndex: Int,          // 原计划段序号
        val kind: PlacedRange.Kind,
        val sourceID: String,
        val clip: Clip?,                // 旁白段的一个渲染单元
        val shotStart: Double,
        val shotEnd: Double,
        val overlay: String?,
    )

    /**
     * 遍历段计划,镜头段按镜头序号、旁白段按句子展开。
     * 无法解析的段(源不存在、没写镜头也没写句子、源没有镜头或旁白)记录警告后跳过,不整片失败。
     */
    fun resolve(plan: FootagePlan, indexes: Map<String, FootageIndex>): Resolved {
        val ranges = ArrayList<PlacedRange>()
        val warnings = ArrayList<String>()
        /**
         * Units are gathered first so the second pass knows how many there are in total, which it
         * needs to compute each speech unit's position.
         */
        val expanded = ArrayList<ExpandedUnit>()

        for ((i, seg) in plan.segments.withIndex()) {
            val label = "第 ${i + 1} 段"
            val idx = indexes[seg.sourceID]
            if (idx == null) {
                warnings.add("$label：源「${seg.sourceID}」不存在，已跳过")
                continue
            }
            when (val kind = seg.kind) {
                null -> warnings.add("$label：既没写镜头也没写句子，已跳过")

                is SegmentKind.Shots -> {
                    if (idx.shots.isEmpty()) {
                        warnings.add("$label：源没有镜头，已跳过")
                        continue
                    }
                    var (s, e) = kind.start to kind.end
                    // A reversed range is swapped before clamping, so start 5 and end 2 become
                    // shots 2 to 5, with a warning.
                    if (s > e) {
                        s = kind.end; e = kind.start
                        warnings.add("$label：镜头序号 ⟦${kind.start}⟧–⟦${kind.end}⟧ 顺序颠倒，已交换")
                    }
                    val maxS = idx.shots.lastIndex
                    // Clamps both ends into 0..lastIndex, so with 4 shots, s = -1 and e = 7 become
                    // 0 and 3; if both ends are past the last shot, both become 3.
                    if (s < 0 || e > maxS) {
                        warnings.add("$label：镜头序号越界（有效 0–$maxS），已收回范围")
                        s = max(0, min(s, maxS)); e = max(0, min(e, maxS))
                    }
                    // The range runs from the start time of shot s to the end time of shot e,
                    // covering every shot in between.
                    expanded.add(ExpandedUnit(
                        segmentIndex = i, kind = PlacedRange.Kind.SHOT, sourceID = seg.sourceID,
                        clip = null, shotStart = idx.shots[s].start, shotEnd = idx.shots[e].end,
                        overlay = seg.overlayText,
                    ))
                }

                is SegmentKind.Sentences -> {
                    val tr = idx.transcript
                    if (tr == null || !idx.hasSpeech) {
                        warnings.add("$label：源没有旁白，不能按句选，已跳过")
                        continue
                    }
                    // 把这一段 [start,end] 句区间构造成 SentenceClip,交给 SentenceClipResolver
                    val one = SentenceClip(seg.sourceID, kind.start, kind.end, seg.exclude, seg.purpose)
                    // The map holds only this segment's source, so the inner resolvers see just
                    // one transcript.
                    val trs = mapOf(seg.sourceID to tr)
                    val (resolved, notes) = SentenceClipResolver.resolveLenient(listOf(one), trs)
                    // 内层告警自带的「第 1 段：」前缀换成本段序号
                    warnings.addAll(notes.map { "$label：${stripInnerSegmentLabel(it)}" })
                    // 拆成渲染单元,各自成段
                    for (u in ClipResolver.renderUnits(resolved, trs)) {
                        // The shot times stay at zero because the time of a speech unit is
                        // computed from its clip in the second pass.
                        expanded.add(ExpandedUnit(
                            segmentIndex = i, kind = PlacedRange.Kind.SPEECH, sourceID = seg.sourceID,
                            clip = u, shotStart = 0.0, shotEnd = 0.0,
                            overlay = null,
                        ))
                    }
                }
            }
        }

        // 再遍历压成 PlacedRange
        for ((pos, u) in expanded.withIndex()) {
            when (u.kind) {
                PlacedRange.Kind.SHOT -> ranges.add(PlacedRange(
                    segmentIndex = u.segmentIndex, sourceID = u.sourceID,
                    start = u.shotStart, end = u.shotEnd, kind = PlacedRange.Kind.SHOT, overlayText = u.overlay,
                ))
                PlacedRange.Kind.SPEECH -> {
                    val clip = u.clip
                    val idx = indexes[u.sourceID]
                    val transcript = idx?.transcript
                    // A speech unit whose clip or transcript is missing here produces no range and
                    // adds no warning.
                    if (clip != null && transcript != null) {
                        val tr = ClipResolver.timeRange(
                            clip, transcript, position = ClipResolver.Position.of(pos, expanded.size),
                        )
                        ranges.add(PlacedRange(
                            segmentIndex = u.segmentIndex, sourceID = u.sourceID,
                            start = tr.start, end = tr.end, kind = PlacedRange.Kind.SPEECH, clip = clip,
                        ))
                    }
                }
            }
        }
        return Resolved(ranges = ranges, warnings = warnings)
    }

    /**
     * Negative durations count as zero, so durations 3.0 and -1.0 give a total of 3.0.
     */
    fun total(ranges: List<PlacedRange>): Double = ranges.sumOf { max(0.0, it.duration) }

    /** 所有素材 index 的时长之和,即可用秒数。 */
    fun availableSeconds(indexes: Map<String, FootageIndex>): Double =
        indexes.values.sumOf { it.duration }

    /**
     * 计划解析后的实际总时长相对 brief 目标时长的偏差,结合可用素材秒数判断。
     */
    fun durationDeviation(
        plan: FootagePlan,
        brief: FootageBrief,
        indexes: Map<String, FootageIndex>,
    ): PlanDuration.Deviation? {
        // The warnings from resolve are dropped here, and only the ranges feed the comparison.
        val ranges = resolve(plan, indexes).ranges
        val actual = total(ranges)
        val capacity = availableSeconds(indexes)
        return PlanDuration.deviation(actual, brief.targetDurationSeconds, capacity)
    }

    // SentenceClipResolver 对单个句段返回的告警带「第 1 段：」前缀,resolve 内去掉后换成外层段序号。
    const val innerSegmentLabel = "第 1 段："
    /**
     * Only an exact leading match is removed; any other text is returned unchanged.
     */
    internal fun stripInnerSegmentLabel(warning: String): String =
        if (warning.startsWith(innerSegmentLabel)) warning.substring(innerSegmentLabel.length) else warning
}
