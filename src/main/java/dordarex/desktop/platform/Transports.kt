package dordarex.desktop.platform

/**
 * The outbound proxy to route through, or null for a direct connection.
 * `HTTPS_PROXY`/`HTTP_PROXY` (either case) are checked first; the JVM
 * `https.proxy*`/`http.proxy*` properties are the fallback.
 */
fun proxyURL(): String? {
    val env = System.getenv("HTTPS_PROXY") ?: System.getenv("https_proxy")
        ?: System.getenv("HTTP_PROXY") ?: System.getenv("http_proxy")
    // A blank variable falls through to the JVM properties.
    if (!env.isNullOrBlank()) return env
    // `http.*` is only the FALLBACK under `https.*`.
    val host = System.getProperty("https.proxyHost") ?: System.getProperty("http.proxyHost") ?: return null
    // Host and port are looked up separately; with no port property, 8080 is used.
    val port = System.getProperty("https.proxyPort") ?: System.getProperty("http.proxyPort") ?: "8080"
    return "http://$host:$port"
}
