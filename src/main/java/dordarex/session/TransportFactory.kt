package dordarex.session

import dordarex.brain.LLMTransport
import dordarex.brain.ProviderConfig
import dordarex.brain.Usage

/** Builds the LLM transport for a provider config. */
fun interface TransportFactory {
    /**
     * Callbacks are passed at creation, so each transport gets its own.
     */
    fun make(
        config: ProviderConfig,
        apiKey: String,
        onDelta: (String) -> Unit,
        onUsage: (Usage) -> Unit,
    ): LLMTransport
}
