package dordarex.protocol

/**
 * 场景时长的松容错解码。见 LooseIntSerializer。
 */
internal object LooseSceneDurationSerializer : LooseIntSerializer(
    5,
    "dordarex.SceneDuration",
)
