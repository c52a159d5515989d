/*
 * Lists capability kinds, serialized as lowercase names, each with a Chinese display label, plus a
 * helper that returns the current instant.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/** 能力类型。序列化用小写值。 */
@Serializable
enum class Capability {
    @SerialName("text") TEXT,
    @SerialName("music") MUSIC,
    @SerialName("image") IMAGE,
    @SerialName("tts") TTS,
    @SerialName("video") VIDEO;

    /**
     * The when covers every constant with no else branch, so adding a constant fails to compile
     * until it gets a label.
     */
    val displayName: String get() = when (this) {
        TEXT -> "文本"; MUSIC -> "配乐生成"; IMAGE -> "出图"; TTS -> "配音"; VIDEO -> "视频生成"
    }
}

/** 返回当前时刻的 ISO-8601 字符串。 */
fun nowISO(): String = Clock.System.now().toString()
