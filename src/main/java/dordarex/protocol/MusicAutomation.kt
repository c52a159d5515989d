/*
 * Builds the background-music volume envelope from timeline segments. volumeSteps collapses
 * segments into level changes: speech gets 0.15 and everything else gets 0.6. ramps turns those
 * steps into linear ramps framed by an edge fade-in and fade-out.
 */
package dordarex.protocol

/**
 * 背景音乐的音量包络：口播段压低、画面段抬高。这里只出包络。
 */
internal object MusicAutomation {
    const val speechVolume = 0.15
    const val shotVolume = 0.6
    const val rampSeconds = 0.5
    const val edgeFadeSeconds = 1.0

    /**
     * 相邻同档的片段合并，只在音量变化处记一档。
     */
    fun volumeSteps(segments: List<TimelineSegment>): List<VolumeStep> {
        val steps = mutableListOf<VolumeStep>()
        segments.forEach { segment ->
            val volume = when (segment.range.kind) {
                PlacedRange.Kind.SPEECH -> speechVolume
                else -> shotVolume
            }
            // Each level is compared with the last recorded step, so segments speech, speech, shot
            // yield two steps, at the first and third starts.
            if (steps.lastOrNull()?.volume != volume) steps += VolumeStep(segment.start, volume)
        }
        return steps
    }

    /**
     * 开头从 0 淡入到首档、结尾淡出到 0（各不超过总长一半）；换档处线性爬坡 [rampSeconds] 秒，
     * 不与前一段爬坡及片尾淡出重叠，放不下的换档跳过。
     */
    fun ramps(segments: List<TimelineSegment>, total: Double): List<VolumeRamp> {
        val steps = volumeSteps(segments)
        val first = steps.firstOrNull() ?: return emptyList()
        if (total <= 0.0) return emptyList()
        val fade = minOf(edgeFadeSeconds, total / 2)
        val result = mutableListOf(VolumeRamp(0.0, fade, 0.0, first.volume))
        var cursor = fade
        var from = first.volume
        steps.drop(1).forEach { step ->
            val start = maxOf(step.time, cursor)
            val end = minOf(start + rampSeconds, total - fade)
            // For example, with a total of 3s the fade is 1s. A change at 1.8s ends at min(2.3,
            // 2.0) = 2.0. A change at 2.1s has end ≤ start, so it is skipped and the level stays
            // unchanged.
            if (end <= start) return@forEach
            result += VolumeRamp(start, end, from, step.volume)
            from = step.volume
            cursor = end
        }
        // 片尾淡出到 0。
        if (total - fade >= cursor) result += VolumeRamp(total - fade, total, from, 0.0)
        return result
    }
}
