package dordarex.desktop.ui

import dordarex.desktop.AppDirs
import java.io.File
import java.util.Properties

/**
 * Persistent store for small UI preferences — `${appData}/ui.properties`.
 * Every change is saved to the file at once.
 */
object UiPrefs {
    private val file = File(AppDirs.appData, "ui.properties")
    /**
     * Loaded once when the object is first used. A missing or unreadable file leaves it empty, so
     * every getter falls back to its default.
     */
    private val props = Properties().also { p ->
        if (file.isFile) runCatching { file.inputStream().use { p.load(it) } }
    }

    /** Share of the *video* area (limited to 0.15..0.85). */
    var videoFraction: Float
        get() = props.getProperty("videoFraction")?.toFloatOrNull()?.coerceIn(0.15f, 0.85f) ?: 0.45f
        set(value) {
            // Clamped on write as well as on read, so the file never holds an out-of-range value;
            // 0.9 is stored as 0.85.
            props.setProperty("videoFraction", value.coerceIn(0.15f, 0.85f).toString())
            save()
        }

    /** Share of the *portrait video* area (limited to 0.25..0.6). */
    var portraitVideoFraction: Float
        get() = props.getProperty("portraitVideoFraction")?.toFloatOrNull()?.coerceIn(0.25f, 0.6f) ?: 0.38f
        set(value) {
            props.setProperty("portraitVideoFraction", value.coerceIn(0.25f, 0.6f).toString())
            save()
        }

    /** Whether the first-run guide (onboarding) has already been shown. */
    var onboardingShown: Boolean
        get() = props.getProperty("onboardingShown")?.toBoolean() ?: false
        set(value) { props.setProperty("onboardingShown", value.toString()); save() }

    /** The folder of the last export — removed when blank. */
    var lastExportDir: String?
        get() = props.getProperty("lastExportDir")?.takeIf { it.isNotBlank() }
        set(value) {
            // A blank value removes the key rather than storing it, so the getter returns null and
            // never an empty path.
            if (value.isNullOrBlank()) props.remove("lastExportDir") else props.setProperty("lastExportDir", value)
            save()
        }

    /**
     * A project's aspect ratio — kept as a UI preference, keyed by project id.
     */
    fun aspect(projectID: String): String? =
        props.getProperty("aspect.$projectID")?.takeIf { it.isNotBlank() }

    fun setAspect(projectID: String, value: String?) {
        if (value.isNullOrBlank()) props.remove("aspect.$projectID")
        else props.setProperty("aspect.$projectID", value)
        save()
    }

    private fun save() {
        // Write failures are swallowed: the in-memory value still changes even if the file keeps
        // the old one.
        runCatching {
            file.parentFile?.mkdirs()
            // Every save rewrites the whole file with all keys.
            file.outputStream().use { props.store(it, "DordaRex UI") }
        }
    }
}
