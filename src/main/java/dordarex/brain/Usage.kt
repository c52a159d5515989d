package dordarex.brain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Token usage, read from an OpenAI-style usage object (prompt_tokens / completion_tokens);
 * a missing or non-integer value counts as 0.
 */
public data class Usage(
    val promptTokens: Int,
    val completionTokens: Int,
) {
    public companion object {
        /**
         * A missing, null, fractional or out-of-Int-range value reads as 0. An object or array
         * value throws from jsonPrimitive.
         */
        public fun fromJson(o: JsonObject): Usage = Usage(
            promptTokens = o["prompt_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
            completionTokens = o["completion_tokens"]?.jsonPrimitive?.intOrNull ?: 0,
        )
    }
}
