package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import java.io.File

/** Locates model weights across the places they can live, in priority order:
 *  1. `DORDAREX_MODEL_DIR` env override.
 *  2. `<java-home>/../models`.
 *  3. `models/` under the `compose.application.resources.dir` system property.
 *  4. `models/` relative to the working directory.
 *  5. The writable app-data `models/` dir where in-app downloads land. */
object ModelPaths {
    /**
     * listOfNotNull drops an unset variable or property. List order is the priority, and existence
     * is not checked here.
     */
    fun roots(): List<File> = listOfNotNull(
        System.getenv("DORDAREX_MODEL_DIR")?.let(::File),
        File(System.getProperty("java.home")).parentFile?.let { File(it, "models") },
        System.getProperty("compose.application.resources.dir")?.let { File(it, "models") },
        File("models"),
        AppDirs.models,
    )

    /** Returns the model dir that satisfies [isReady], falling back to the download target. */
    fun locate(name: String, isReady: (File) -> Boolean): File {
        // The first ready candidate wins, so an override shadows a downloaded copy.
        for (root in roots()) {
            val candidate = File(root, name)
            if (isReady(candidate)) return candidate
        }
        // This matches downloadTarget(name), so a later download lands in the last root searched.
        return File(AppDirs.models, name)   // not found → in-app download destination
    }

    /** Where an in-app download should write. */
    fun downloadTarget(name: String): File = File(AppDirs.models, name)
}
