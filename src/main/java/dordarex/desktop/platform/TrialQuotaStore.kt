package dordarex.desktop.platform

import dordarex.brain.capabilities.TrialQuota
import dordarex.desktop.AppDirs

import java.io.File
import java.io.FileInputStream
import java.io.StringWriter
import java.util.Properties

/**
 * Persists the trial quota across runs, in the app data dir. Both keys live in ONE
 * properties file so the quota and the installed-version watermark share one
 * atomic-write path. A missing/corrupt/unreadable file reads as zero — a fresh
 * install starts at zero used.
 */
class TrialQuotaStore(
    private val dir: File = AppDirs.appData,
    /** Invoked when persisting usage fails. */
    private val onWriteFailed: (Int, Throwable) -> Unit = { _, _ -> },
) {
    private val file = File(dir, FILE)

    /** The trial quota, persisted atomically across runs. */
    val quota: TrialQuota =
        TrialQuota(
            read = { readInt(USED) },
            write = { used -> runCatching { put(USED, used) }.onFailure { onWriteFailed(used, it) } },
        )

    /** The recorded installed version (0 = a first run). */
    val installedVersion: Int get() = readInt(INSTALLED_VERSION)

    // Unlike usage saves, a failure here propagates to the caller.
    fun markInstalled(version: Int) = put(INSTALLED_VERSION, version)

    private fun load(): Properties {
        val props = Properties()
        // Read errors are swallowed, so an unreadable file reads as empty.
        if (file.isFile) runCatching { FileInputStream(file).use { props.load(it) } }
        return props
    }

    // A missing or non-integer value reads as 0.
    private fun readInt(key: String): Int = load().getProperty(key)?.toIntOrNull() ?: 0

    private fun put(
        key: String,
        value: Int,
    ) {
        // Reloads the file so the other key is kept.
        val props = load().apply { setProperty(key, value.toString()) }
        // Serialized fully before writing, so a store failure leaves the file untouched.
        val buffer = StringWriter().also { props.store(it, "dordarex trial") }.toString()
        file.writeAtomically(buffer)
    }

    companion object {
        const val FILE = "trial.properties"
        const val USED = "trial.usedTokens"
        const val INSTALLED_VERSION = "trial.installedVersion"
    }
}
