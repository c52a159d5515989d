package dordarex.desktop.ui

import dordarex.desktop.AppDirs
import java.io.File
import java.util.Properties
import kotlin.ranges.coerceIn
import kotlin.text.toFloatOrNull

/**
 * 작은 UI 선호값 영속 저장소 — `${appData}/ui.properties`.
 * 값을 바꿀 때마다 바로 파일에 저장한다.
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

    /** *비디오* 영역 비율(0.15..0.85 로 제한). */
    var videoFraction: Float
        get() = props.getProperty("videoFraction")?.toFloatOrNull()?.coerceIn(0.15f, 0.85f) ?: 0.45f
        set(value) {
            // Clamped on write as well as on read, so the file never holds an out-of-range value;
            // 0.9 is stored as 0.85.
            props.setProperty("videoFraction", value.coerceIn(0.15f, 0.85f).toString())
            save()
        }

    /** *세로 비디오* 영역 비율(0.25..0.6 로 제한). */
    var portraitVideoFraction: Float
        get() = props.getProperty("portraitVideoFraction")?.toFloatOrNull()?.coerceIn(0.25f, 0.6f) ?: 0.38f
        set(value) {
            props.setProperty("portraitVideoFraction", value.coerceIn(0.25f, 0.6f).toString())
            save()
        }

    /** 최초 실행 안내(온보딩)를 이미 보여줬는지. */
    var onboardingShown: Boolean
        get() = props.getProperty("onboardingShown")?.toBoolean() ?: false
        set(value) { props.setProperty("onboardingShown", value.toString()); save() }

    /** 마지막으로 내보낸 폴더 — 비어 있으면 지운다. */
    var lastExportDir: String?
        get() = props.getProperty("lastExportDir")?.takeIf { it.isNotBlank() }
        set(value) {
            // A blank value removes the key rather than storing it, so the getter returns null and
            // never an empty path.
            if (value.isNullOrBlank()) props.remove("lastExportDir") else props.setProperty("lastExportDir", value)
            save()
        }

    /**
     * 프로젝트 종횡비 — UI 선호로 보관. 프로젝트 id 로 키잉.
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
