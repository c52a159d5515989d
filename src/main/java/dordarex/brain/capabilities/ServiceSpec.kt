/*
 * Service settings, where auth defaults to Bearer and minImageSize defaults to null.
 */
package dordarex.brain.capabilities

data class ServiceSpec(
    val baseURL: String,
    val defaultModel: String,
    val auth: AuthStyle = AuthStyle.Bearer,
    val minImageSize: String? = null,
)
