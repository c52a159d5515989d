package dordarex.brain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * token 消費。OpenAI 形式の usage（prompt_tokens / completion_tokens）から読み、
 * 欠けた値や整数でない値は 0 とする。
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
