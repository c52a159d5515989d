package dordarex.desktop.platform

import java.io.File

/** Produces labels for a shot from one of its frames. */
interface ShotLabeler {
    /** Labels for the shot shown in [image]. */
    fun labels(image: File): List<String>
}
