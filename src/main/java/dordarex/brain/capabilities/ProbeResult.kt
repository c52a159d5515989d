/*
 * Serializable probe outcome with a status and detail, plus a timestamp that defaults to nowISO()
 * when none is given.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProbeResult(
    val status: Status,
    val at: String = nowISO(),
    val detail: String,
) {
    @Serializable
    enum class Status {
        /**
         * In serialized form these constants use the lower camel case names, not the Kotlin
         * constant names.
         */
        @SerialName("ok") OK,
        @SerialName("unauthorized") UNAUTHORIZED,
        @SerialName("notEnabled") NOT_ENABLED,
        @SerialName("failed") FAILED,
    }
}
