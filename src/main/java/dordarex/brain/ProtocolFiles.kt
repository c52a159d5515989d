/*
 * Loads every bundled protocol file once, on first access to files, into a map from relative path
 * to UTF-8 text.
 */
package dordarex.brain

/**
 * The bundled protocol files (prompts, tool schemas, motion catalog), keyed by their path
 * relative to the `protocol/` resource folder. A jar's folders cannot be listed, so
 * `protocol/index.txt` names every file, one relative path a line.
 */
object ProtocolFiles {
    private const val ROOT = "protocol/"

    val files: Map<String, String> by lazy {
        val loader = ProtocolFiles::class.java.classLoader
        // A missing index gives an empty map, but a listed file that is missing throws.
        val index = loader.getResource(ROOT + "index.txt")?.readText(Charsets.UTF_8).orEmpty()
        index.lines().map { it.trim() }.filter { it.isNotEmpty() }.associateWith { path ->
            loader.getResource(ROOT + path)?.readText(Charsets.UTF_8)
                ?: throw IllegalStateException("缺 protocol/$path")
        }
    }
}
