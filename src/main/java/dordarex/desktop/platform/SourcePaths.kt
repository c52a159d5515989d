/*
 * Keeps a persistent map from source IDs to normalised absolute video paths, read once from a JSON
 * file at construction and rewritten after each new registration. register looks up an existing
 * entry by case-insensitive path before minting an ID with idFor, so registering the same file
 * again returns the ID it already has.
 */
package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.protocol.dordarexJson
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Maps source IDs to video file paths. IDs are `<sanitised name>-<path hash>`
 * and stay stable across runs.
 */
class SourcePaths(private val file: File = File(AppDirs.appData, "sources.json")) {
    private val serializer: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())
    /**
     * Filled during construction, so serializer must be declared above it, because properties
     * initialise in declaration order.
     */
    private val map: MutableMap<String, String> = load()

    private fun load(): MutableMap<String, String> {
        if (!file.isFile) return mutableMapOf()
        // A file that cannot be read or decoded yields an empty map rather than an exception.
        return runCatching {
            dordarexJson.decodeFromString(serializer, file.readText())
                .toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    private fun save() {
        file.writeAtomically(dordarexJson.encodeToString(serializer, map))
    }

    /** Resolves a registered source ID back to its file path. */
    fun pathOf(sourceID: String): String? = map[sourceID]

    /** Registers a video file, returning its stable source ID. */
    fun register(video: File): String {
        val path = video.absoluteFile.normalize().path
        map.entries.firstOrNull { it.value.equals(path, ignoreCase = true) }?.let {
            return it.key
        }
        val id = idFor(path, video.nameWithoutExtension)
        map[id] = path
        save()
        return id
    }

    companion object {
        internal fun idFor(absolutePath: String, name: String): String {
            val sanitised = name
                .map { ch -> if (ch.isLetterOrDigit() || ch == '.' || ch == '-' || ch == '_') ch else '_' }
                .joinToString("")
                .take(40)
                .ifEmpty { "video" }
            // The path is lowercased, which matches the case-insensitive lookup in register. The
            // hash is padded to eight hex digits, for example 255 becomes "000000ff".
            val hash = absolutePath.lowercase().hashCode().toUInt().toString(16).padStart(8, '0')
            return "$sanitised-$hash"
        }
    }
}
