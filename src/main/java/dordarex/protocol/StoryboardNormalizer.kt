/*
 * Runs final checks on a decoded storyboard. `check` throws when there are too few scenes.
 * `normalize` fixes out-of-range values without failing and returns an immutable corrected copy
 * plus warning strings. `sceneTable` renders a one-line-per-scene summary.
 */
package dordarex.protocol

import kotlinx.serialization.SerializationException

/**
 * [StoryboardNormalizer]——解码完之后那一步收尾校验。
 *
 * 场数太少的直接拒绝；其余越界的先校正着用，校正了的告诉你。
 */
object StoryboardNormalizer {
    /** 最少场数。 */
    const val minimumScenes: Int = 3
    /** 最多保留的场数。 */
    const val maximumScenes: Int = 8
    /** 画面字的最大长度。 */
    const val maximumOverlay: Int = 12
    /** 标题的最大长度。 */
    const val maximumTitle: Int = 12

    /** 场数不够就抛异常，这份分镜不能用。 */
    fun check(storyboard: Storyboard) {
        if (storyboard.scenes.size < minimumScenes) {
            throw SerializationException(
                "scenes 只有 ${storyboard.scenes.size} 场，至少要 ${minimumScenes} 场") }
    }

    /**
     * 静默校正越界的地方，返回校正后的分镜和每处校正的提示。
     *
     * tier 不是排版档位时，有旁白的场去掉画面字。
     */
    fun normalize(raw: Storyboard, tier: VisualTier): Pair<Storyboard, List<String>> {
        var s = raw
        val warnings = mutableListOf<String>()

        if (s.scenes.size > maximumScenes) {
            warnings += "分镜有 ${s.scenes.size} 场，只保留前 ${maximumScenes} 场"
            // Extra scenes are cut before the per-scene fixes, so later warnings number only the
            // kept scenes, counting from 1.
            s = s.copy(scenes = s.scenes.take(maximumScenes))
        }

        val scenes = s.scenes.toMutableList()
        for (i in scenes.indices) {
            var scene = scenes[i]
            if (scene.durationSeconds !in listOf(5, 10)) {
                // Durations up to 7 round to 5 and larger ones to 10. For example, 7 becomes 5, 8
                // becomes 10, and 0 becomes 5.
                val fixed = if (scene.durationSeconds <= 7) 5 else 10
                warnings += "第 ${i + 1} 场时长 ${scene.durationSeconds} 秒不是 5 或 10，按 $fixed 秒"
                scene = scene.copy(durationSeconds = fixed)
            }
            scene.overlayText?.let { overlay ->
                if (overlay.length > maximumOverlay) {
                    // `take` counts characters, so a 15-character overlay keeps its first 12.
                    scene = scene.copy(overlayText = overlay.take(maximumOverlay))
                    warnings += "第 ${i + 1} 场画面字超过 ${maximumOverlay} 字，已截短" }
            }
            // 非排版档位下，有旁白的场不保留画面字。
            if (tier != VisualTier.TYPOGRAPHY && scene.hasNarration && scene.overlayText != null) {
                // This runs after truncation, so one scene can get both an overlay-truncation
                // warning and this removal warning.
                scene = scene.copy(overlayText = null)
                warnings += "第 ${i + 1} 场有旁白，画面字已去掉"
            }
            // 旁白超过该时长能说完的字数时只提示，不改动。
            if (scene.narration.length > Pacing.narrationLimit(scene.durationSeconds)) {
                warnings += "第 ${i + 1} 场旁白 ${scene.narration.length} 字，" +
                    "比 ${scene.durationSeconds} 秒说得完的多，这场会按配音长度拉长"
            }
            // 画面描述为空时用旁白顶上，旁白也空就用 purpose。
            if (scene.visualPrompt.isEmpty()) {
                scene = scene.copy(visualPrompt = if (scene.narration.isEmpty()) scene.purpose else scene.narration)
                warnings += "第 ${i + 1} 场没写画面描述，用旁白顶上"
            }
            scenes[i] = scene
        }
        s = s.copy(scenes = scenes)

        // The warning shows at most 10 characters of the unknown voice.
        if (s.voice !in Storyboard.voices) {
            warnings += "音色「${s.voice.take(10)}」不认识，用女声"
            s = s.copy(voice = "female")
        }
        // 字幕样式不认识就退守：有旁白用 clean，否则 none。
        val anyNarration = s.scenes.any { it.hasNarration }
        if (s.captionStyleID !in Storyboard.captionStyles) {
            // An unknown caption style is replaced with no warning.
            s = s.copy(captionStyleID = if (anyNarration) "clean" else "none")
        }
        // 没有旁白就不要字幕。
        if (!anyNarration && s.captionStyleID != "none") s = s.copy(captionStyleID = "none")

        // The title is cut by character count. An empty title instead takes `coreMessage`, trimmed
        // by `DisplayWidth.truncate` to a budget of 12.
        if (s.title.length > maximumTitle) s = s.copy(title = s.title.take(maximumTitle))
        if (s.title.isEmpty()) {
            s = s.copy(title = DisplayWidth.truncate(s.coreMessage, maximumTitle.toDouble())) }

        // 开场动效交给 MotionNormalizer 校正。
        val (opening, openingWarnings) =
            MotionNormalizer.normalize(s.opening, s.title, s.coreMessage)
        // The opening is corrected last so that it sees the final title.
        s = s.copy(opening = opening)
        warnings += openingWarnings
        return s to warnings
    }

    /**
     * 每场一行的摘要表：时长、用途、旁白和画面描述各取前 30 字。
     */
    fun sceneTable(storyboard: Storyboard): String {
        // With no scenes, this returns a placeholder sentence rather than an empty string.
        if (storyboard.scenes.isEmpty()) return "（当前分镜还没有分场）"
        return storyboard.scenes
            .mapIndexed { i, s ->
                "第 ${i + 1} 场（${s.durationSeconds} 秒）：${s.purpose}" +
                    "｜旁白「${s.narration.take(30)}」｜画面「${s.visualPrompt.take(30)}」"
            }
            .joinToString("\n")
    }
}
