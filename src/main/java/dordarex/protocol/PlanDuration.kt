package dordarex.protocol

/** Measures a plan's rendered length and checks it against a target within a ±25 % tolerance. */
object PlanDuration {
    const val tolerance: Double = 0.25

    /** Sum of the rendered durations of all units; units whose source has no transcript count as zero. */
    fun total(plan: EditPlan, transcripts: Map<String, Transcript>): Double {
        val units = ClipResolver.renderUnits(plan.clips, transcripts)
        return units.withIndex().sumOf { (index, clip) ->
            val transcript = transcripts[clip.sourceID] ?: return@sumOf 0.0
            // Indexes count render units, not plan clips, so each unit's position reflects
            // rendered order.
            ClipResolver.timeRange(clip, transcript, position = ClipResolver.Position.of(index, units.size)).duration
        }
    }

    /**
     * Direction of a tolerance miss. `TOO_SHORT` is withheld when the available
     * material cannot reach the lower bound of the target.
     */
    enum class Deviation { TOO_LONG, TOO_SHORT }

    fun deviation(total: Double, targetSeconds: Int, availableSeconds: Double): Deviation? {
        // A non-positive target means no target, so no deviation is ever reported.
        if (targetSeconds <= 0) return null
        val target = targetSeconds.toDouble()
        if (total > target * (1 + tolerance)) return Deviation.TOO_LONG
        // Target 60 gives bounds 45–75: 76 is TOO_LONG; 44 is TOO_SHORT only when at least 45
        // seconds are available.
        if (total < target * (1 - tolerance) && availableSeconds >= target * (1 - tolerance)) return Deviation.TOO_SHORT
        return null
    }

    fun reworkInstruction(total: Double, targetSeconds: Int, deviation: Deviation): String {
        val measured = total.roundHalfAwayFromZero().toInt()
        // Bounds are rounded only for display; a 30-second target shows 23–38.
        val low = (targetSeconds * (1 - tolerance)).roundHalfAwayFromZero().toInt()
        val high = (targetSeconds * (1 + tolerance)).roundHalfAwayFromZero().toInt()
        return when (deviation) {
            Deviation.TOO_LONG -> "App 实测这版成片约 $measured 秒，目标 $targetSeconds 秒，超出允许范围（$low–$high 秒）。" +
                "请在当前计划上删掉信息增量最低的整段（优先删重复论述和过渡句），把总时长压进 $low–$high 秒；" +
                "不要靠 exclude 抠字数，钩子和方案结构保留。方案要求内容不动的话，计划原样交回。"
            Deviation.TOO_SHORT -> "App 实测这版成片约 $measured 秒，目标 $targetSeconds 秒，短于允许范围（$low–$high 秒）。" +
                "请在当前计划上从逐字稿里补回方案需要、信息增量高的整句（优先补方案结构里还空着的段和关键论点），把总时长补进 $low–$high 秒；" +
                "不要编造，不要为凑时长加重复内容。"
        }
    }

    fun reworkedNote(firstTotal: Double, targetSeconds: Int): String = localized("第一版约 %d 秒，离目标 %d 秒太远，已让剪辑师按目标返工一次", firstTotal.roundHalfAwayFromZero().toInt(), targetSeconds)

    fun stillOffNote(total: Double, targetSeconds: Int): String = localized("返工后约 %d 秒，离目标 %d 秒仍然较远", total.roundHalfAwayFromZero().toInt(), targetSeconds)

    fun reworkFailedNote(total: Double, targetSeconds: Int): String = localized("时长返工没成功，先交第一版（约 %d 秒，目标 %d 秒）", total.roundHalfAwayFromZero().toInt(), targetSeconds)
}
