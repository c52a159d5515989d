/*
 * Serializable record of one shot's time span, image path and labels.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Shot(
    val index: Int,
    val start: Double,
    val end: Double,
    val imagePath: String,
    val labels: List<String> = emptyList(),
) {
    /**
     * Computed on each access, so it is not serialized as a field.
     */
    val duration: Double get() = end - start
}
