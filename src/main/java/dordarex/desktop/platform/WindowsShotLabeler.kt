/*
 * Default labeler that returns no labels for any frame image.
 */
package dordarex.desktop.platform

import java.io.File

/** 默认的 [ShotLabeler]：不贴任何镜头标签。 */
class WindowsShotLabeler : ShotLabeler {
    override fun labels(image: File): List<String> = emptyList()
}
