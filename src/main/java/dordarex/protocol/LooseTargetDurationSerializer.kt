package dordarex.protocol

/**
 * 目标时长的松容错解码。见 LooseIntSerializer。
 */
internal object LooseTargetDurationSerializer : LooseIntSerializer(
    45,
    "dordarex.TargetDuration",
)
