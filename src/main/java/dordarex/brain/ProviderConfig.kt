package dordarex.brain

import kotlinx.serialization.Serializable

/** Chat-completions endpoint vendor config: a built-in MiniMax preset, a
 * VolcEngine (火山引擎) template whose base URL and model are supplied by the
 * caller, and fully custom endpoints. `chatCompletionsURL` is the base
 * plus the fixed `/chat/completions` path; trailing slashes are trimmed so a
 * base ending in `/` never produces a double slash. */
@Serializable
data class ProviderConfig(
    /** Display name. */
    val name: String,
    /** Base URL (WITHOUT a trailing `/chat/completions`). */
    val baseURL: String,
    /** Model identifier. */
    val model: String,
) {
    /** Full chat-completions URL, trailing-slash-safe. Pure. */
    val chatCompletionsURL: String get() =
        baseURL.trimEnd('/') + "/chat/completions"

    /**
     * These factories store fields as given and do not validate or normalize them. A base that
     * already ends in /chat/completions gets the path a second time. All trailing slashes are
     * trimmed when the URL is built, so `.../v1//` becomes `.../v1/chat/completions`.
     */
    companion object {
        /** Built-in MiniMax preset. */
        val minimax = ProviderConfig(
            name = "MiniMax",
            baseURL = "https://api.minimaxi.com/v1",
            model = "MiniMax-M3",
        )

        /** VolcEngine (火山引擎) template — the base URL and model are
         * supplied by the caller. The `/chat/completions` path is appended
         * automatically. */
        fun volcengine(baseURL: String, model: String) = ProviderConfig(
            name = "火山引擎",
            baseURL = baseURL,
            model = model,
        )

        /** User-custom endpoint (any chat-completions API). The user supplies
         * the name, base URL and model directly. */
        fun custom(name: String, baseURL: String, model: String) = ProviderConfig(
            name = name,
            baseURL = baseURL,
            model = model,
        )
    }
}
