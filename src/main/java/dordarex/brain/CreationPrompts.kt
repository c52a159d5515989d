/*
 * Loads the system prompt and the knowledge files from ProtocolFiles, then builds the director
 * model's system message from them. The message appends system, knowledge, the optional motion
 * catalog and the tier notice, in that order.
 */
package dordarex.brain

import dordarex.protocol.VisualTier

// 创作提示词：系统提示与参考知识。
data class CreationPrompts(
    val system: String,
    val knowledge: List<String>
) {

    /**
     * 拼出导演模型的系统消息：系统提示、参考知识、运镜目录（非空时）与档位说明。
     */
    fun directorSystemMessage(tier: VisualTier, motionCatalog: String): String = buildString {
        append(system)
        // Each knowledge entry gets its own heading, in load's path-sorted order.
        for (entry in knowledge) append("\n\n参考知识：\n").append(entry)
        // An empty catalog adds nothing, not even a blank separator.
        if (motionCatalog.isNotEmpty()) append("\n\n").append(motionCatalog)
        append("\n\n").append(tierNotice(tier))
    }

    class LoadError(message: String) : Exception(message)

    companion object {
        /** 包内文件路径前缀。 */
        const val prefix = "creation/"

        /** 从协议文件读出系统提示，以及按路径排序的全部知识文件。 */
        fun load(): CreationPrompts {
            // A missing system prompt throws LoadError. Knowledge files are optional, and if none
            // match, knowledge is an empty list.
            val system = ProtocolFiles.files["${prefix}system.md"]
                ?: throw LoadError("缺文件：${prefix}system.md")
            val knowledge = ProtocolFiles.files.keys
                .filter { it.startsWith("${prefix}knowledge/") && it.endsWith(".md") }
                .sorted()
                .map { ProtocolFiles.files.getValue(it) }
            return CreationPrompts(system, knowledge)
        }

        /** 按画面档位给出对 visualPrompt 写法的说明。 */
        fun tierNotice(tier: VisualTier): String = when (tier) {
            VisualTier.VIDEO -> "本次画面档位：AI 生视频。每场画面由生视频模型按 visualPrompt 生成一个 5 或 10 秒的镜头（自带环境音）。" +
                "visualPrompt 写成「一个主体 + 一个动作 + 光线色调 + 镜头距离」，不写文字、不写多镜头切换。"
            VisualTier.IMAGE -> "本次画面档位：AI 出图 + 缓慢推拉。每场是一张竖图，App 会做缓慢推近/拉远。" +
                "visualPrompt 写静态构图：主体、环境、光线、色调、镜头距离；不写动作过程、不写文字。"
            // Only this tier makes overlayText mandatory for every scene.
            VisualTier.TYPOGRAPHY -> "本次画面档位：文字动效卡（这个账户没有生视频和出图能力）。每场是一张渐变底色的文字卡，画面上的大字来自 overlayText，" +
                "所以每场 overlayText 必填（≤12 字，有旁白的场也要填，写这场的小标题）。visualPrompt 只写配色与情绪词（如「深蓝底，冷静」）。"
        }
    }
}
