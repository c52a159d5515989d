/*
 * Holds the version string shown in the main window title.
 */
package dordarex.desktop

/** 应用版本号。 */
object BuildInfo {
    const val version = "1.7.0"
}
