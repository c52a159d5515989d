/*
 * A shared Json setup that ignores unknown keys, omits nulls and coerces invalid input values.
 */
package dordarex.protocol

import kotlinx.serialization.json.Json

val dordarexJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}
