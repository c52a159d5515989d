/*
 * Builds one shared OkHttp-backed Ktor client and layers each provider transport on it: streaming
 * with a delta callback and a plain Ktor transport inside ResilientTransport, which also takes the
 * usage callback, then tracing around both. Music clients built from a service binding reuse the
 * same client.
 */
package dordarex.desktop.platform

import dordarex.brain.KtorTransport
import dordarex.brain.LLMTransport
import dordarex.brain.ProviderConfig
import dordarex.brain.ResilientTransport
import dordarex.brain.StreamingTransport
import dordarex.brain.TracingTransport
import dordarex.brain.Usage
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.clients.MusicClient
import dordarex.session.TransportFactory

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.Url

import java.io.File
import java.time.Instant

/**
 * Builds the live transport stack: streaming with a non-streaming fallback,
 * every exchange traced as a line appended to [traceFile]. The HTTP client
 * goes through the configured proxy when [proxyURL] returns one.
 */
internal class WindowsTransportFactory(private val traceFile: File) : TransportFactory {
    val client: HttpClient = HttpClient(OkHttp) {
        // An exchange may run up to 15 minutes (900_000 ms), while a connection attempt gives up
        // after 30 seconds.
        install(HttpTimeout) { connectTimeoutMillis = 30_000; requestTimeoutMillis = 900_000; socketTimeoutMillis = 900_000 }
        // proxyURL is read once, when the factory is constructed, so a later change needs a new
        // factory.
        proxyURL()?.let { url -> engine { proxy = ProxyBuilder.http(Url(url)) } }
    }
    override fun make(config: ProviderConfig, apiKey: String, onDelta: (String) -> Unit, onUsage: (Usage) -> Unit): LLMTransport {
        val transport: LLMTransport = ResilientTransport(
            StreamingTransport(client, config, apiKey, onDelta),
            KtorTransport(client, config, apiKey),
            onUsage,
        )
        // Parent directories are re-created before every append, and each trace line gets the
        // current instant as ISO-8601 text.
        return TracingTransport(transport, { line -> traceFile.parentFile?.mkdirs(); traceFile.appendText("$line\n") }) { Instant.now().toString() }
    }
    /**
     * Shares the client, so music calls get the same timeouts and proxy.
     */
    fun musicClient(binding: CapabilityManifest.ServiceBinding, apiKey: String): MusicClient =
        MusicClient(client, binding.spec.baseURL, apiKey, binding.model)
}
